/*
 * Fans out the installer's generic update events to local listeners that are grouped by an event
 * type string. Each type maps to its own listener list in a Hashtable. Every add or remove also
 * registers or unregisters this object with the installer for that type, which is how the
 * installer comes to call actionPerformed. actionPerformed wraps the installer event in a
 * ServerGenericUpdateEvent and hands that one instance to each listener of the type. A null type
 * is stored under the empty string.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.GenericUpdateEvent;
import com.wm.distman.install.GenericUpdateListener;
import com.wm.distman.install.IInstallerAccess;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class ServerGenericUpdate implements GenericUpdateListener {
  private IInstallerAccess  installerAccess;
  /**
   * Maps each type string to a List of ServerGenericUpdateListener; Hashtable rejects null keys,
   * which is why both add and remove turn a null type into "".
   */
  private Hashtable         genericListenersHash;

  public ServerGenericUpdate(IInstallerAccess installerAccess) {
    this.installerAccess = installerAccess;
    genericListenersHash = new Hashtable();
  }

  public void addGenericUpdateListener(String type, ServerGenericUpdateListener listener) {
    if (type == null) {
      type = "";
    }
    List listenersList = (List) genericListenersHash.get(type);

    if (listenersList == null) {
      listenersList = new ArrayList();
      genericListenersHash.put(type, listenersList);
    }

    // A listener added twice for the same type is kept only once, but the installer call below
    // still runs on every add.
    if (!listenersList.contains(listener)) {
      ServerLog.println("SGU> add listener for generic update type ", type);
      listenersList.add(listener);
    }

    installerAccess.addGenericUpdateListener(type, this);
  }

  public void removeGenericUpdateListener(String type, ServerGenericUpdateListener listener) {
    if (type == null) {
      type = "";
    }
    List listenersList = (List) genericListenersHash.get(type);

    // Removing under a type that was never added does nothing and leaves the installer untouched.
    if (listenersList == null) {
      return;
    }

    ServerLog.println("SGU> remove listener for generic update type ", type);
    listenersList.remove(listener);
    installerAccess.removeGenericUpdateListener(type, this);
  }

  // Forwards an installer update event to all listeners registered for its type.
  public void actionPerformed(GenericUpdateEvent event) {
    ServerLog.println("SGU> receive event type ", event.type);

    List listenersList = (List) genericListenersHash.get(event.type);

    if (listenersList == null) {
      return; // not registered
    }

    // The int step constructor is chosen here, and the long pair is then copied by hand, so the
    // server event carries both counter pairs.
    ServerGenericUpdateEvent serverEvent = new ServerGenericUpdateEvent(event.type, event.stepsValue, event.stepsMax);
    serverEvent.object = event.object;
    serverEvent.largeValue = event.largeValue;
    serverEvent.largeMax = event.largeMax;

    // Every listener gets the same event object. Listeners must not add or remove for this type
    // while being called, because the ArrayList iterator is fail-fast and would throw
    // ConcurrentModificationException.
    for (Iterator i = listenersList.iterator(); i.hasNext();) {
      ServerGenericUpdateListener sgul = (ServerGenericUpdateListener) i.next();
      sgul.actionPerformed(serverEvent);
    }
  }
}
