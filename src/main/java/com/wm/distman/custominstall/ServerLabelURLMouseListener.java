/*
 * Makes the parent component behave like a hyperlink: the pointer becomes a hand on entry, returns
 * to the default on exit, and a click opens the URL through launchBrowser, with each event
 * consumed.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.IInstallerAccess;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.net.URL;

public class ServerLabelURLMouseListener extends ServerLabelURLListener {

  public ServerLabelURLMouseListener(IInstallerAccess installerAccess, Component parent, URL url) {
    super(installerAccess, parent, url);
  }

  public void mouseClicked(MouseEvent mEvent) {
    mEvent.consume();
    launchBrowser();
  }

  public void mouseEntered(MouseEvent mEvent) {
    mEvent.consume();
    parent.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
  }

  public void mouseExited(MouseEvent mEvent) {
    mEvent.consume();
    parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }
}
