package com.wm.distman.install;

import java.time.Duration;
import java.time.LocalTime;

/**
 * The statistic of one download run: who downloaded how much from which server, and how fast.
 */
public class DownloadStatistic {

	private String user;
	private String destinationServer;
	private long downloadSize = 0;
	private LocalTime downloadStarted;
	private LocalTime downloadEnded;
	private long downloadMillis = -1;
	private double transferRate = -1;

	public DownloadStatistic() {
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setDestinationServer(String server) {
		this.destinationServer = server;
	}

	/** The bytes downloaded. */
	public void setDownloadSize(long bytes) {
		this.downloadSize = bytes;
	}

	public void setDownloadStarted(LocalTime started) {
		this.downloadStarted = started;
	}

	public void setDownloadEnded(LocalTime ended) {
		this.downloadEnded = ended;
	}

	/** The download time = ended - started (a run past midnight counts on into the next day). */
	public void setDownloadTime() {
		if (downloadStarted == null || downloadEnded == null) {
			downloadMillis = -1;
			return;
		}
		Duration d = Duration.between(downloadStarted, downloadEnded);
		if (d.isNegative()) {
			d = d.plusDays(1);
		}
		downloadMillis = d.toMillis();
	}

	/** The transfer rate = size / download time, in bytes per second. */
	public void setTransferRate() {
		if (downloadMillis < 0) {
			transferRate = -1;
		} else {
			transferRate = downloadSize * 1000.0 / Math.max(downloadMillis, 1);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("DownloadStatistic: user ");
		sb.append(user).append(", server ").append(destinationServer);
		sb.append(", size ").append(downloadSize).append(" bytes");
		sb.append(", started ").append(downloadStarted).append(", ended ").append(downloadEnded);
		sb.append(", time ").append(downloadMillis < 0 ? "unknown" : downloadMillis + " ms");
		sb.append(", rate ").append(transferRate < 0 ? "unknown" : String.format("%.0f bytes/s", Double.valueOf(transferRate)));
		return sb.toString();
	}
}
