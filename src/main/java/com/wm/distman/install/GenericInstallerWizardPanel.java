package com.wm.distman.install;

/**
 * Base of the wizard panels: panels that show something and wait for Next (or Back).
 */
public abstract class GenericInstallerWizardPanel extends GenericInstallerPanel {

	/** True once the Swing interface of this panel has been set up. */
	protected boolean guiCreated;

	public GenericInstallerWizardPanel() {
	}

	/** Wizard panels also run while a docker image is created. */
	public boolean isDockerModeEnabled() {
		return true;
	}
}
