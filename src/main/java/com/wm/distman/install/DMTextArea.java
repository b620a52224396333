/*
 * A text area that wraps at word boundaries, paints no background and uses the look and feel's
 * label font.
 */
package com.wm.distman.install;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/** A word-wrapped text area in the installer's label font. */
public class DMTextArea extends JTextArea {

	public DMTextArea(String text) {
		super(text);
		setLineWrap(true);
		setWrapStyleWord(true);
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		Font font = UIManager.getFont("Label.font");
		// Without a Label.font the area keeps its default font.
		if (font != null) {
			setFont(font);
		}
	}
}
