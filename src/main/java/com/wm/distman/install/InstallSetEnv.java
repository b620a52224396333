package com.wm.distman.install;

import java.io.IOException;

/**
 * Writes the setenv script of the installation (the JVM and paths its products use).
 */
public class InstallSetEnv {

	private IInstallerAccess installerAccess;

	public InstallSetEnv(IInstallerAccess installerAccess) {
		this.installerAccess = installerAccess;
	}

	public void writeSetEnv() throws IOException { throw new UnsupportedOperationException(Issues.INSTALL); }
}
