package com.wm.distman.custominstall;

import com.wm.distman.install.IInstallerAccess;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.net.URL;

/**
 * MouseListener for the FinishedWizardPanel. The behavior for this listener
 * simulates the behavior of a link.
 * 
 */
public class FinishedWPMouseListener extends FinishedWPListener {
    /**
     * Base constructor.
     * 
     * @param installerAccess the IInstallerAccess instance
     * @param parent the Component that will be used a a parent for any error
     *            dialog
     * @param url the URL of the page to be launched in a broswer
     */
    public FinishedWPMouseListener(IInstallerAccess installerAccess,
	    Component parent, URL url) {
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
