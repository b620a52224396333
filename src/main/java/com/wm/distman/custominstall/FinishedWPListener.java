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

/**
 * The base mouse or keyListener implementation. Provides default implementation
 * of keyListener and mouseListener methods.
 */
public class FinishedWPListener implements MouseListener, KeyListener {
    /**
     * the IInstallerAccess instance
     */
    protected IInstallerAccess installerAccess;
    /**
     * the URL to be launched in a browser
     */
    protected URL url;
    /**
     * the parent Component
     */
    protected Component parent;
    /**
     * the ResourceBundle
     */
    protected ResourceBundle resourceBundle;

    /**
     * Base constructor.
     * 
     * @param installerAccess the IInstallerAccess instance
     * @param parent the Component that will be used a a parent for any error
     * dialog
     * @param url the URL of the page to be launched in a broswer
     */
    public FinishedWPListener(IInstallerAccess installerAccess,
    		Component parent, URL url) {
	this.installerAccess = installerAccess;
	this.parent = parent;
	resourceBundle = installerAccess.getResourceBundle();
	this.url = url;
    }

    /**
     * sets the ResourceBundle
     * 
     * @param resourceBundle the ResourceBundle
     */
    public void setResourceBundle(ResourceBundle resourceBundle) {
	this.resourceBundle = resourceBundle;
    }

    /**
     * gets the ResourceBundle
     * 
     * @return the ResourceBundle
     */
    public ResourceBundle getResourceBundle() {
	return resourceBundle;
    }

    /**
     * shows the error dialog
     * 
     * @param resourceString the error key
     * @param msg the error msg
     */
    protected void showError(String resourceString, String msg) {
	DistManUtils.showError(parent, DistManUtils.msg(resourceBundle,
		resourceString), msg);
    }

    /**
     * shows the error dialog
     * 
     * @param resourceString the error key
     * @param ex the exception
     */
    protected void showError(String resourceString, Exception ex) {
	DebugLog.printStackTrace(10, ex);
	showError(resourceString, ex.toString());
    }

    /**
     * launches a browser displaying the URL url
     */
    protected void launchBrowser() {
	if (BrowserLauncher.isBrowserInPath() == false) {
	    return;
	}

	try {
	    DebugLog.println("CDL> launch browser with URL: " + url);
	    BrowserLauncher.displayURL(url.toExternalForm());
	} catch (IOException ioe) {
	    showError("ProductDocsWizardPanel.browserException", ioe);
	} catch (InterruptedException ie) {
	    showError("ProductDocsWizardPanel.browserException", ie);
	} catch (Exception ex) {
	    showError("ProductDocsWizardPanel.browserException", ex);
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
