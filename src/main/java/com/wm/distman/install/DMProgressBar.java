package com.wm.distman.install;

import javax.swing.JProgressBar;

/** The installer's progress bar: 0..100 per cent, with the percentage shown. */
public class DMProgressBar extends JProgressBar {

	public DMProgressBar() {
		super(0, 100);
		setStringPainted(true);
	}
}
