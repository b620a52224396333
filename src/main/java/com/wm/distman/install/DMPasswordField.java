/*
 * A Swing password field created with initial text and a column count.
 */
package com.wm.distman.install;

import javax.swing.JPasswordField;

/** The installer's password field. */
public class DMPasswordField extends JPasswordField {

	public DMPasswordField(String text, int columns) {
		super(text, columns);
	}
}
