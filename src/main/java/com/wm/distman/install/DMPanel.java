package com.wm.distman.install;

import javax.swing.JPanel;

/** The installer's panel (the panel area of the wizard is one). */
public class DMPanel extends JPanel {

	public DMPanel() {
		super();
	}
}
