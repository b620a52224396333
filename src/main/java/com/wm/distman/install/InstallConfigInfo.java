package com.wm.distman.install;

import java.io.IOException;

/**
 * The installconfig.prop file of an install directory: what an install recorded about itself
 * (its install directory among others).
 */
public class InstallConfigInfo {

	private final IInstallerAccess installerAccess;

	public InstallConfigInfo(IInstallerAccess installerAccess) {
		this.installerAccess = installerAccess;
	}

	public void writeConfigInfo(boolean overwrite) throws IOException { throw new UnsupportedOperationException(Issues.INSTALL); }

	public String readConfigProp(String key) throws IOException { throw new UnsupportedOperationException(Issues.WALK); }
}
