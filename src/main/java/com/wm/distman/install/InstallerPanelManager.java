package com.wm.distman.install;

import java.util.Hashtable;

/**
 * Keeps the installer's live list of panels (an {@link InstallerPanelStore}) while the walk runs:
 * panels insert and remove panels, keyed by class name, ordered by stage, rankBias and
 * before/after/rightBefore.
 */
public class InstallerPanelManager {

	/**
	 * Inserts the panels of the installer and of the enabled products (the @CustomPanel classes of
	 * their jars and the panels their props name), except the panel names that are keys of
	 * disabledPanels.
	 */
	public void insertCustomInstallerPanels(Hashtable disabledPanels) {
		throw new UnsupportedOperationException(Issues.WALK);
	}

	/** Inserts the panels of the installer and of the local products (uninstall). */
	public void insertCustomInstallerPanels() {
		throw new UnsupportedOperationException(Issues.WALK);
	}

	/** Inserts the panel of the panel node panelCanon (&lt;product&gt;/panels/&lt;name&gt;) and sorts it into place. */
	public void insertInstallerPanel(String panelCanon) {
		throw new UnsupportedOperationException(Issues.WALK);
	}

	/**
	 * Inserts the panel of panelCanon; sortNow false appends it without sorting.
	 * (null, true) sorts the whole list.
	 */
	public void insertInstallerPanel(String panelCanon, boolean sortNow) {
		throw new UnsupportedOperationException(Issues.WALK);
	}

	/** Removes the panel of the Java class className. */
	public void removeInstallerPanel(String className) {
		throw new UnsupportedOperationException(Issues.WALK);
	}

	/** Removes the panels of local products that are obsoleted or replaced. */
	public void removeObsoleteInstallerPanels() {
		throw new UnsupportedOperationException(Issues.WALK);
	}

	/** Inserts the panels that obsoleted local products still need. */
	public void insertObsoleteInstallerPanels() {
		throw new UnsupportedOperationException(Issues.WALK);
	}

	/** Writes the current panel list to the debug log. */
	public void installerStoreDump() {
		throw new UnsupportedOperationException(Issues.WALK);
	}
}
