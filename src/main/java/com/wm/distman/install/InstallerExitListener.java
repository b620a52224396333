package com.wm.distman.install;

/**
 * Told when the installer exits (argument "exit", see Cleanup.exit) or,
 * as a cancel listener, when the user presses Cancel (argument "cancel").
 */
public interface InstallerExitListener {

	void installerExiting(Object arg);
}
