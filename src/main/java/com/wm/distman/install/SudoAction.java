package com.wm.distman.install;

/**
 * A command of a product that is run as root by a sudo script.
 */
public class SudoAction implements ISudoAction {

	/** The command line as it goes into the script. */
	public String getExecCmdString() { throw new UnsupportedOperationException(Issues.UNIX); }

	public boolean isEnabled() { throw new UnsupportedOperationException(Issues.UNIX); }
}
