package com.wm.distman.install;

/**
 * Timing of the downloads of one installer run: it starts when the object is made (at the
 * installer's start), and stops when the copy panel has installed the build modules.
 */
public class DownloadStats {

	private final long startMillis;
	private long stopMillis = -1;

	public DownloadStats() {
		startMillis = System.currentTimeMillis();
	}

	/** The time (System.currentTimeMillis) the downloads ended. */
	public void setStopMillis(long millis) {
		stopMillis = millis;
		DebugLog.println("DS> " + this);
	}

	long getStartMillis() {
		return startMillis;
	}

	/** @return when the downloads ended, -1 while they go on */
	long getStopMillis() {
		return stopMillis;
	}

	/** @return the duration of the downloads in ms, -1 while they go on */
	long getMillis() {
		return stopMillis < 0 ? -1 : stopMillis - startMillis;
	}

	@Override
	public String toString() {
		return "downloads started " + new java.util.Date(startMillis)
			+ (stopMillis < 0 ? ", not ended" : ", ended " + new java.util.Date(stopMillis) + ", took " + getMillis() + " ms");
	}
}
