package com.wm.distman.install;

import java.util.Properties;

/**
 * The script of a silent install: the script that is read (its properties), and the script
 * that is recorded.
 */
public class SilentInstallManager {

	public boolean getCombinedScript() { throw new UnsupportedOperationException(Issues.SCRIPTS); }

	public String getReadFilename() { throw new UnsupportedOperationException(Issues.SCRIPTS); }

	public Properties getSilentProperties() { throw new UnsupportedOperationException(Issues.SCRIPTS); }

	public void writeScript() { throw new UnsupportedOperationException(Issues.SCRIPTS); }
}
