package com.wm.distman.install;

/**
 * The progress bar of the console mode: one line on standard output that grows in steps of
 * ten per cent ("0% 10% 20% ... 100%") and ends at 100. A percent lower than the last one
 * starts a new line (a new bar).
 */
public class ConsoleProgressBar {

	/** the last percent shown */
	private int lastPercent = -1;

	/** the last ten per cent step printed, -1 none on this line */
	private int printedStep = -1;

	/** a bar line is open (no line end printed yet) */
	private boolean lineOpen = false;

	/** Shows percent (0..100). */
	public synchronized void update(int percent) {
		if (percent < 0) {
			percent = 0;
		} else if (percent > 100) {
			percent = 100;
		}
		if (percent < lastPercent) {
			endLine();
			printedStep = -1;
		}
		lastPercent = percent;
		int step = percent / 10;
		while (printedStep < step) {
			printedStep++;
			System.out.print((printedStep * 10) + "% ");
			lineOpen = true;
		}
		System.out.flush();
		if (step == 10) {
			endLine();
		}
	}

	/** Prints a line of text, ending the bar line first if one is open. */
	synchronized void println(String text) {
		endLine();
		System.out.println(text);
		System.out.flush();
	}

	private void endLine() {
		if (lineOpen) {
			System.out.println();
			lineOpen = false;
		}
	}
}
