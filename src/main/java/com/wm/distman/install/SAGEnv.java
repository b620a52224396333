package com.wm.distman.install;

import java.util.Map;

/**
 * Records the installation on this machine: the last install directory per distribution server ("sagpref"),
 * the registry entries on Windows and /etc/sagconf.xml on Unix.
 */
public class SAGEnv {

	private IInstallerAccess installerAccess;

	public SAGEnv(IInstallerAccess installerAccess) {
		this.installerAccess = installerAccess;
	}

	/** Server URL base (DSConnect.getURLBase()) -> last install directory used with it. */
	public Map<String, String> getLastInstallDirs() { throw new UnsupportedOperationException(Issues.INSTALL); }

	public void writeRegistryEntries() { throw new UnsupportedOperationException(Issues.WINDOWS); }

	public void writeXML() { throw new UnsupportedOperationException(Issues.UNIX); }
}
