/*
 * Base mouse and key listener that ties a component to a URL and can open that URL in a browser.
 * Any failure is reported in an error dialog, using localized text looked up by key. Every
 * listener method here is empty, so subclasses override only the events they react to and call
 * launchBrowser from them. The resource bundle comes from the installer at construction and can be
 * replaced afterwards.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.BrowserLauncher;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

public class ServerLabelURLListener implements MouseListener, KeyListener {
  protected IInstallerAccess installerAccess = null;
  protected Component parent                 = null;
  /**
   * Taken from the installer in the constructor; setResourceBundle changes which bundle later
   * error dialogs use.
   */
  protected ResourceBundle  resourceBundle   = null;
  protected URL             url              = null;

  public ServerLabelURLListener(IInstallerAccess installerAccess, Component parent, URL url) {
    this.installerAccess = installerAccess;
    this.parent = parent;
    this.resourceBundle = installerAccess.getResourceBundle();
    this.url = url;
  }

  public void setResourceBundle(ResourceBundle resourceBundle) {
    this.resourceBundle = resourceBundle;
  }

  public ResourceBundle getResourceBundle() {
    return resourceBundle;
  }

  protected void showError(String resourceString, String msg) {
    DistManUtils.showError(parent, DistManUtils.msg(resourceBundle, resourceString), msg);
  }

  /**
   * Logs the stack trace at debug level 10 first, then shows the exception's toString as the
   * dialog detail.
   */
  protected void showError(String resourceString, Exception ex) {
    DebugLog.printStackTrace(10, ex);
    showError(resourceString, ex.toString());
  }

  protected void launchBrowser() {
    try {
      DebugLog.println("CDL> launch browser with URL: " + url);
      // If url is null, the NullPointerException is caught by the last handler, so the user sees
      // the same error dialog rather than a crash; the log line above just prints "null".
      BrowserLauncher.displayURL(url.toExternalForm());
    } catch (IOException ioe) {
      // All three handlers report the same resource key; the final Exception catch also covers
      // runtime exceptions thrown by the launcher.
      showError("AdvancedInstallPanel.browserException", ioe);
    } catch (InterruptedException ie) {
      showError("AdvancedInstallPanel.browserException", ie);
    } catch (Exception ex) {
      showError("AdvancedInstallPanel.browserException", ex);
    }
  }

  public void mouseEntered(MouseEvent mEvent) {
  }

  public void mouseExited(MouseEvent mEvent) {
  }

  public void mouseClicked(MouseEvent mEvent) {
  }

  public void mousePressed(MouseEvent mEvent) {
  }

  public void mouseReleased(MouseEvent mEvent) {
  }

  public void keyPressed(KeyEvent kEvent) {
  }

  public void keyReleased(KeyEvent kEvent) {
  }

  public void keyTyped(KeyEvent kEvent) {
  }
}
