package com.wm.distman.install;

/**
 * The progress bar of the console mode.
 */
public class ConsoleProgressBar {

	/** Shows percent (0..100). */
	public void update(int percent) { throw new UnsupportedOperationException(Issues.WALK); }
}
