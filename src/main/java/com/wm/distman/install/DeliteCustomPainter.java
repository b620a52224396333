package com.wm.distman.install;

import java.awt.Color;
import java.awt.Dimension;

/**
 * Colours and sizes of the installer's look: the accent colour (selections,
 * frames) with its text colour, and the size of the wizard buttons.
 */
public class DeliteCustomPainter {

	private static final Color ACCENT = new Color(0, 87, 146);
	private static final Color ACCENT_TEXT = Color.WHITE;
	private static final int BUTTON_WIDTH = 100;
	private static final int BUTTON_HEIGHT = 26;

	private DeliteCustomPainter() {
	}

	/** @return the accent colour (used as selection background and frame colour) */
	public static Color getDefaultBackgroundColor() {
		return ACCENT;
	}

	/** @return the colour of text on the accent colour */
	public static Color getDefaultForegroundColor() {
		return ACCENT_TEXT;
	}

	/** @return the preferred size of the wizard buttons (a new object each time) */
	public static Dimension getButtonPreferredSize() {
		return new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT);
	}
}
