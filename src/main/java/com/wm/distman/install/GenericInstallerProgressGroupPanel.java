package com.wm.distman.install;

/**
 * Base of the progress group panels: consecutive ones share one screen and progress bar.
 * installExecute() (uninstallExecute()) is called once per work unit while installWorkUnits
 * (uninstallWorkUnits) is above zero; each call counts the field down.
 */
public abstract class GenericInstallerProgressGroupPanel extends GenericInstallerPanel {

	/** Work units left for installExecute(). */
	protected int installWorkUnits;

	/** Work units left for uninstallExecute(). */
	protected int uninstallWorkUnits;

	/** The installer's footer label (installerAccess.getFooterLabel()). */
	protected DMLabel footerLabel;

	/** The installer's progress bar (installerAccess.getProgressBar()). */
	protected DMProgressBar progressBar;

	public GenericInstallerProgressGroupPanel() {
	}

	/** @return how many times installExecute() is to be called; asked after installInit() */
	public int getInstallInitialWorkUnits() {
		return installWorkUnits;
	}

	/** @return how many times uninstallExecute() is to be called; asked after uninstallInit() */
	public int getUninstallInitialWorkUnits() {
		return uninstallWorkUnits;
	}
}
