/*
 * A Swing button whose Tab and Shift+Tab can jump to chosen components. setFocusControl stores the
 * targets in fields, and one key listener, added on the first call, reads them at each key press.
 */
package com.wm.distman.install;

import java.awt.AWTKeyStroke;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Collections;

import javax.swing.Icon;
import javax.swing.JButton;

/** The installer's button. */
public class DMButton extends JButton {

	private Component nextFocus = null;
	private Component previousFocus = null;
	private boolean focusKeysInstalled = false;

	public DMButton(String text) {
		super(text);
	}

	public DMButton(Icon icon) {
		super(icon);
	}

	/**
	 * Set where the keyboard focus goes from this button:
	 * Tab moves it to next, Shift+Tab to previous (null = the normal order).
	 */
	public void setFocusControl(Component next, Component previous) {
		this.nextFocus = next;
		this.previousFocus = previous;
		// Later calls only swap the targets, because the listener below reads the fields at each
		// press.
		if (focusKeysInstalled) {
			return;
		}
		focusKeysInstalled = true;
		// Empty traversal key sets keep the focus manager from taking Tab, so the key listener
		// receives it.
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
			Collections.<AWTKeyStroke>emptySet());
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
			Collections.<AWTKeyStroke>emptySet());
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() != KeyEvent.VK_TAB) {
					return;
				}
				boolean back = e.isShiftDown();
				Component target = back ? previousFocus : nextFocus;
				// A hidden, disabled or unfocusable target falls back to the normal traversal
				// order.
				if (target != null && target.isShowing() && target.isEnabled() && target.isFocusable()) {
					target.requestFocusInWindow();
				} else if (back) {
					transferFocusBackward();
				} else {
					transferFocus();
				}
				e.consume();
			}
		});
	}
}
