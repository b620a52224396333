package com.wm.distman.install;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Drives the progress display of a progress panel: the panel's progress label, the footer
 * label and the installer's progress bar (the console progress bar in console mode).
 * A value range (setValues) is mapped onto a range of the bar's percent; addVal/setVal move
 * the value, setProgressText sets texts and percent directly.
 */
public class ProgressUpdater {

	private static final int CYCLE_MILLIS = 500;

	private IInstallerAccess installerAccess;
	private boolean console;
	private DMLabel progressLabel;
	private DMLabel footerLabel;
	private DMProgressBar progressBar;
	private ConsoleProgressBar consoleBar;

	private boolean displayFooterBytes = false;

	private long min = 0;
	private long max = 0;
	private int minPercent = 0;
	private int maxPercent = 100;
	private long val = 0;
	private int percent = 0;

	/** the progress text without the cycling dots */
	private String text = "";
	/** the last text printed on the console */
	private String consoleText = null;

	private Timer cycleTimer = null;
	private int dots = 0;

	/**
	 * Attaches the updater to the installer's progress bar and footer and to the panel's
	 * progress label (null in console mode).
	 */
	public synchronized void initUI(IInstallerAccess installerAccess, DMLabel progressLabel) {
		stopTimer();
		this.installerAccess = installerAccess;
		this.console = installerAccess.isConsoleInstall();
		this.progressLabel = progressLabel;
		if (console) {
			this.consoleBar = installerAccess.getConsoleProgressBar();
			this.footerLabel = null;
			this.progressBar = null;
		} else {
			this.consoleBar = null;
			this.footerLabel = installerAccess.getFooterLabel();
			this.progressBar = installerAccess.getProgressBar();
		}
		this.text = "";
		this.consoleText = null;
		this.min = 0;
		this.max = 0;
		this.minPercent = 0;
		this.maxPercent = 100;
		this.val = 0;
	}

	/** Whether the footer shows the bytes done so far. */
	public synchronized void setDisplayFooterBytes(boolean display) {
		this.displayFooterBytes = display;
	}

	/** Maps the values min..max onto minPercent..maxPercent of the progress bar. */
	public synchronized void setValues(long min, long max, int minPercent, int maxPercent) {
		this.min = min;
		this.max = max;
		this.minPercent = minPercent;
		this.maxPercent = maxPercent;
		this.val = min;
		showValue();
	}

	/** Sets the progress text, the footer text and the percent; null leaves a text, -1 the bar unchanged. */
	public synchronized void setProgressText(String text, String footer, int percent) {
		if (text != null) {
			this.text = text;
			dots = 0;
			showText(text);
		}
		if (footer != null) {
			showFooter(footer);
		}
		if (percent != -1) {
			showPercent(percent);
		}
	}

	/** Starts (on) or stops cycling dots behind text in the progress label. */
	public synchronized void startCycleText(boolean on, String text) {
		if (!on) {
			stopCycle(true);
			return;
		}
		if (text != null) {
			this.text = text;
		}
		dots = 0;
		if (console || progressLabel == null) {
			if (text != null) {
				showText(text);
			}
			return;
		}
		stopTimer();
		cycleTimer = new Timer(CYCLE_MILLIS, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cycle();
			}
		});
		cycleTimer.start();
	}

	/** Stops the cycling text (and shows the text without dots). */
	public synchronized void stopCycle(boolean stop) {
		if (!stop) {
			return;
		}
		stopTimer();
		if (!console && progressLabel != null) {
			setLabel(progressLabel, text);
		}
	}

	/** Adds delta (may be negative) to the value and updates the display. */
	public synchronized void addVal(long delta) {
		val += delta;
		showValue();
	}

	public synchronized long getVal() {
		return val;
	}

	public synchronized void setVal(long val) {
		this.val = val;
		showValue();
	}

	// ------------------------------------------------------------------------------------

	private synchronized void cycle() {
		if (cycleTimer == null || progressLabel == null) {
			return;
		}
		dots = (dots + 1) % 4;
		StringBuilder sb = new StringBuilder(text);
		for (int i = 0; i < dots; i++) {
			sb.append('.');
		}
		progressLabel.setText(sb.toString());
	}

	private void stopTimer() {
		if (cycleTimer != null) {
			cycleTimer.stop();
			cycleTimer = null;
		}
	}

	private void showValue() {
		long range = max - min;
		int p;
		if (range <= 0) {
			p = minPercent;
		} else {
			long done = Math.max(0, Math.min(val - min, range));
			p = minPercent + (int) ((done * (maxPercent - minPercent)) / range);
		}
		showPercent(p);
		if (displayFooterBytes) {
			showFooter(DistManUtils.byteDisplayString(Math.max(0, val - min)) + " / "
				+ DistManUtils.byteDisplayString(Math.max(0, range)));
		}
	}

	private void showPercent(int p) {
		percent = Math.max(0, Math.min(100, p));
		if (console) {
			if (consoleBar != null) {
				consoleBar.update(percent);
			}
			return;
		}
		final DMProgressBar bar = progressBar;
		final int value = percent;
		if (bar != null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					bar.setValue(value);
				}
			});
		}
	}

	private void showText(String t) {
		if (console) {
			if (consoleBar != null && t.trim().length() > 0 && !t.equals(consoleText)) {
				consoleText = t;
				consoleBar.println(t);
			}
			return;
		}
		if (progressLabel != null) {
			setLabel(progressLabel, t);
		}
	}

	private void showFooter(String footer) {
		if (!console && footerLabel != null) {
			setLabel(footerLabel, footer);
		}
	}

	private static void setLabel(final DMLabel label, final String t) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				label.setText(t);
			}
		});
	}
}
