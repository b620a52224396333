package com.wm.distman.install;

import java.time.LocalTime;

/**
 * The statistic of one download run: who downloaded how much from which server, and how fast.
 */
public class DownloadStatistic {

	public DownloadStatistic() {
	}

	public void setUser(String user) { throw new UnsupportedOperationException(Issues.INSTALL); }

	public void setDestinationServer(String server) { throw new UnsupportedOperationException(Issues.INSTALL); }

	public void setDownloadSize(long bytes) { throw new UnsupportedOperationException(Issues.INSTALL); }

	public void setDownloadStarted(LocalTime started) { throw new UnsupportedOperationException(Issues.INSTALL); }

	public void setDownloadEnded(LocalTime ended) { throw new UnsupportedOperationException(Issues.INSTALL); }

	public void setDownloadTime() { throw new UnsupportedOperationException(Issues.INSTALL); }

	public void setTransferRate() { throw new UnsupportedOperationException(Issues.INSTALL); }

	@Override
	public String toString() { throw new UnsupportedOperationException(Issues.INSTALL); }
}
