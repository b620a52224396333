/*
 * Callback that receives each event ServerGenericUpdate dispatches for a type it was registered
 * under.
 */
package com.wm.distman.custominstall;

interface ServerGenericUpdateListener {
  public void actionPerformed(ServerGenericUpdateEvent event);
}
