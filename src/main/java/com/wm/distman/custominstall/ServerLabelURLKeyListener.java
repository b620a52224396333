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
    if (kEvent.getKeyCode() == 10 || kEvent.getKeyChar() == '\n' || kEvent.getKeyCode() == 32 || kEvent.getKeyChar() == ' ') {
      kEvent.consume();
      launchBrowser();
    }
  }
}
