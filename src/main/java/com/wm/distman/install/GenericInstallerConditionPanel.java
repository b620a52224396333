package com.wm.distman.install;

/**
 * Base of the condition panels: a check without interface of its own.
 * installExecute() true = go on, false = back to the previous wizard panel.
 */
public abstract class GenericInstallerConditionPanel extends GenericInstallerPanel {

	public GenericInstallerConditionPanel() {
	}

	/** Checks also run while a docker image is created. */
	public boolean isDockerModeEnabled() {
		return true;
	}
}
