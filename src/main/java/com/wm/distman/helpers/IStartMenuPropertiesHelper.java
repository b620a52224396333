/*
 * Declares calls that create Start menu items from JSON for a list of remote products, delete the
 * items of a list of local products, and set the Start menu folder.
 */
package com.wm.distman.helpers;

import com.wm.distman.install.InstallerPersistException;

import java.io.IOException;
import java.util.List;

/**
 * Start menu items described by the products' StartMenu_&lt;product&gt;.json resources.
 */
public interface IStartMenuPropertiesHelper {

	void createStartMenuItemsFromJson(List<String> enabledRemoteProducts)
			throws InstallerPersistException, IOException, StartMenuHelperException;

	void deleteStartMenuItems(List<String> enabledLocalProducts)
			throws InstallerPersistException, IOException, StartMenuHelperException;

	void setStartMenuFolder(String startMenuFolder);
}
