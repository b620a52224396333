package com.wm.distman.install;

/**
 * Base of the action panels: work done in installExecute() without interface.
 */
public abstract class GenericInstallerActionPanel extends GenericInstallerPanel {

	public GenericInstallerActionPanel() {
	}
}
