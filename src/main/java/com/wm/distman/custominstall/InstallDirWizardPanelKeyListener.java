/*
 * Moves focus to dst on Tab or Enter and, when click is set, also presses dst as a button. On each
 * typed key it cuts an over-long text field back to MAX_TEXTFIELD_CHARS.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JTextField;

class InstallDirWizardPanelKeyListener implements KeyListener {
    protected Component src;

    protected Component dst;

    protected boolean click;

    public InstallDirWizardPanelKeyListener(Component dst, boolean click) {
	this.dst = dst;

	this.click = click;
    }

    public void keyPressed(KeyEvent keyEvent) {
	if (keyEvent.getKeyCode() == KeyEvent.VK_TAB
	    || keyEvent.getKeyChar() == '\t'
	    || keyEvent.getKeyCode() == KeyEvent.VK_ENTER
	    || keyEvent.getKeyChar() == '\n') {
	    // Consuming the event keeps the default Tab or Enter handling from also acting on it.
	    keyEvent.consume();
	    
	    dst.requestFocus();
	    
	    // The cast needs dst to be a JButton whenever click is true, or a ClassCastException is
	    // thrown.
	    if (click == true) {
		((JButton) dst).doClick();
	    }
	}
    }
    
    public void keyReleased(KeyEvent e) {
    }
    
    public void keyTyped(KeyEvent keyEvent) {
	Object source = keyEvent.getSource();
	if (source instanceof JTextField) {
	    JTextField tField = (JTextField) source;
	    String text = tField.getText();

	    // limit the text field to 4096 characters
	    if(text.length() > InstallerServerGlobals.MAX_TEXTFIELD_CHARS) {
		DebugLog.println("IDWPKL> text field size exceeds 4096 characters, truncate");
		
		// Only text longer than the limit is cut; for example, a field one character over keeps
		// only its first MAX_TEXTFIELD_CHARS characters.
		text = text.substring(0, InstallerServerGlobals.MAX_TEXTFIELD_CHARS);
		tField.setText(text);
		keyEvent.consume();
	    }
	}
    }

    public boolean isManagingFocus() {
	return true;
    }
}
