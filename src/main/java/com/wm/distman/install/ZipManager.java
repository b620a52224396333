package com.wm.distman.install;

import java.util.Map;

/**
 * Extracts the build module zips for DSConnect and keeps the symbolic links read from their
 * "___symlinks" entry.
 */
public class ZipManager {

	public Map<String, String> getSymLinkHash() { throw new UnsupportedOperationException(Issues.INSTALL); }
}
