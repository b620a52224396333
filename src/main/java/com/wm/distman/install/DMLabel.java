package com.wm.distman.install;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.UIManager;

/**
 * A multi-line label: a read-only, word-wrapped, transparent text area with
 * the look of a JLabel (font and colours). It takes no focus unless made focusable.
 * It is a DMTextArea (ComponentSelectMouseListener keeps the info label in a DMTextArea field).
 */
public class DMLabel extends DMTextArea {

	public DMLabel() {
		this("");
	}

	public DMLabel(String text) {
		super(text);
		setEditable(false);
		setLineWrap(true);
		setWrapStyleWord(true);
		setOpaque(false);
		setFocusable(false);
		setBorder(BorderFactory.createEmptyBorder());
		Font font = UIManager.getFont("Label.font");
		if (font != null) {
			setFont(font);
		}
		Color fg = UIManager.getColor("Label.foreground");
		if (fg != null) {
			setForeground(fg);
			setDisabledTextColor(fg);
		}
		Color bg = UIManager.getColor("Label.background");
		if (bg != null) {
			setBackground(bg);
		}
	}
}
