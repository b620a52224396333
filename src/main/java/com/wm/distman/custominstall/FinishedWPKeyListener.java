package com.wm.distman.custominstall;

import com.wm.distman.install.IInstallerAccess;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.net.URL;

/**
 * KeyListener for the FinishedWizardPanel.
 * 
 */
class FinishedWPKeyListener extends FinishedWPListener {
    public FinishedWPKeyListener(IInstallerAccess installerAccess,
    		Component parent, URL url) {
	super(installerAccess, parent, url);
    }

    /**
     * launch Browser only if the VK_SPACE or VK_ENTER keys are used
     * 
     * @param kEvent the KeyEvent
     */
    public void keyPressed(KeyEvent kEvent) {
	// Both the key code and the key char are tested, so the browser opens whichever of the two the
	// event carries. Consuming the event stops it being handled further.
	if (kEvent.getKeyCode() == KeyEvent.VK_ENTER
		|| kEvent.getKeyChar() == '\n' || kEvent.getKeyCode() == KeyEvent.VK_SPACE
		|| kEvent.getKeyChar() == ' ') {
	    kEvent.consume();

	    launchBrowser();
	}
    }
}
