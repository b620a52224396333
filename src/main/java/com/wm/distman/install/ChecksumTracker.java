package com.wm.distman.install;

/**
 * Tracks the checksums of the jars that go into an install image.
 */
public class ChecksumTracker {

	public void addChecksum(String jar) { throw new UnsupportedOperationException(Issues.IMAGES); }

	/** Brings the recorded checksums into their final form before the image is closed. */
	public void normalizeChecksums() { throw new UnsupportedOperationException(Issues.IMAGES); }
}
