package com.wm.distman.install;

/**
 * Drives the progress display of a progress panel: the panel's progress label, the footer
 * label and the installer's progress bar (the console progress bar in console mode).
 * A value range (setValues) is mapped onto a range of the bar's percent; addVal/setVal move
 * the value, setProgressText sets texts and percent directly.
 */
public class ProgressUpdater {

	/**
	 * Attaches the updater to the installer's progress bar and footer and to the panel's
	 * progress label (null in console mode).
	 */
	public void initUI(IInstallerAccess installerAccess, DMLabel progressLabel) {
		throw new UnsupportedOperationException(Issues.WALK);
	}

	/** Whether the footer shows the bytes done so far. */
	public void setDisplayFooterBytes(boolean display) {
		throw new UnsupportedOperationException(Issues.WALK);
	}

	/** Maps the values min..max onto minPercent..maxPercent of the progress bar. */
	public void setValues(long min, long max, int minPercent, int maxPercent) {
		throw new UnsupportedOperationException(Issues.WALK);
	}

	/** Sets the progress text, the footer text and the percent; null leaves a text, -1 the bar unchanged. */
	public void setProgressText(String text, String footer, int percent) {
		throw new UnsupportedOperationException(Issues.WALK);
	}

	/** Starts (on) or stops cycling dots behind text in the progress label. */
	public void startCycleText(boolean on, String text) {
		throw new UnsupportedOperationException(Issues.WALK);
	}

	/** Stops the cycling text. */
	public void stopCycle(boolean stop) {
		throw new UnsupportedOperationException(Issues.WALK);
	}

	/** Adds delta (may be negative) to the value and updates the display. */
	public void addVal(long delta) {
		throw new UnsupportedOperationException(Issues.WALK);
	}

	public long getVal() {
		throw new UnsupportedOperationException(Issues.WALK);
	}

	public void setVal(long val) {
		throw new UnsupportedOperationException(Issues.WALK);
	}
}
