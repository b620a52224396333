package com.wm.distman.install;

import com.wm.distman.helpers.IStartMenuHelper;

/**
 * Creates Start menu helpers (initialised and wrapped as the features say).
 */
public class StartMenuHelperFactory {

	private final IInstallerAccess installerAccess;

	StartMenuHelperFactory(IInstallerAccess installerAccess) {
		this.installerAccess = installerAccess;
	}

	/** A new Start menu helper, made as IInstallerAccess.createStartMenuHelper() makes it. */
	public IStartMenuHelper createStartMenuHelper() {
		return installerAccess.createStartMenuHelper();
	}
}
