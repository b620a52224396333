package com.wm.distman.install;

/**
 * Timing of the downloads of one installer run.
 */
public class DownloadStats {

	public void setStopMillis(long millis) { throw new UnsupportedOperationException(Issues.INSTALL); }
}
