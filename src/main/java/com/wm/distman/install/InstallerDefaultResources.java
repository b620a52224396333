package com.wm.distman.install;

import java.awt.Font;

import javax.swing.UIManager;

/** Default resources of the installer's look. */
public class InstallerDefaultResources {

	private InstallerDefaultResources() {
	}

	/** @return the label font in bold */
	public static Font getDefaultBoldFont() {
		Font font = UIManager.getFont("Label.font");
		if (font == null) {
			return new Font("Dialog", Font.BOLD, 12);
		}
		return font.deriveFont(Font.BOLD);
	}
}
