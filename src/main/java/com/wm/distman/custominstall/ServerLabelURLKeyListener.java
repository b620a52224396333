/*
 * Opens the label's URL when Enter or Space is pressed on it, by calling launchBrowser inherited
 * from ServerLabelURLListener.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.IInstallerAccess;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.net.URL;

public class ServerLabelURLKeyListener extends ServerLabelURLListener {

  public ServerLabelURLKeyListener(IInstallerAccess installerAccess, Component parent, URL url) {
    super(installerAccess, parent, url);
  }

  public void keyPressed(KeyEvent kEvent) {
    // Both the key code and the key character are checked, and the event is consumed so no other
    // listener acts on it.
    if (kEvent.getKeyCode() == KeyEvent.VK_ENTER || kEvent.getKeyChar() == '\n' || kEvent.getKeyCode() == KeyEvent.VK_SPACE || kEvent.getKeyChar() == ' ') {
      kEvent.consume();
      launchBrowser();
    }
  }
}
