package com.wm.distman.install;

import java.io.File;
import java.util.ArrayList;

/**
 * The sudo products of this run (local: installed, remote: being installed) and the scripts that run their root actions.
 */
public class SudoActionsManager implements ISudoActionsManager {

	private IInstallerAccess installerAccess;
	private ArrayList localSudoProductNames;
	private ArrayList remoteSudoProductNames;

	/** The product lists hold canonical product names (String). */
	public SudoActionsManager(IInstallerAccess installerAccess, ArrayList localSudoProductNames, ArrayList remoteSudoProductNames) {
		this.installerAccess = installerAccess;
		this.localSudoProductNames = localSudoProductNames;
		this.remoteSudoProductNames = remoteSudoProductNames;
	}

	/** ArrayList of SudoProduct. */
	public ArrayList getLocalSudoProducts() { throw new UnsupportedOperationException(Issues.UNIX); }

	/** ArrayList of SudoProduct. */
	public ArrayList getRemoteSudoProducts() { throw new UnsupportedOperationException(Issues.UNIX); }

	public ArrayList getLocalPreInstallProducts() { throw new UnsupportedOperationException(Issues.UNIX); }

	public ArrayList getLocalPostInstallProducts() { throw new UnsupportedOperationException(Issues.UNIX); }

	public ArrayList getLocalPreUninstallProducts() { throw new UnsupportedOperationException(Issues.UNIX); }

	public String[] getEnabledLocalProducts() { throw new UnsupportedOperationException(Issues.UNIX); }

	@Override
	public ISudoAction[] getSudoActions() { throw new UnsupportedOperationException(Issues.UNIX); }

	@Override
	public File getPreInstallScriptFile() { throw new UnsupportedOperationException(Issues.UNIX); }

	@Override
	public File getPreInstallLogFile() { throw new UnsupportedOperationException(Issues.UNIX); }

	@Override
	public File getPostInstallScriptFile() { throw new UnsupportedOperationException(Issues.UNIX); }

	@Override
	public File getPostInstallLogFile() { throw new UnsupportedOperationException(Issues.UNIX); }

	@Override
	public File getPreUninstallScriptFile() { throw new UnsupportedOperationException(Issues.UNIX); }

	@Override
	public File getPreUninstallLogFile() { throw new UnsupportedOperationException(Issues.UNIX); }
}
