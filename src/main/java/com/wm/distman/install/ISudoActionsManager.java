package com.wm.distman.install;

import java.io.File;

/**
 * The root actions of the products being installed or uninstalled, and the scripts and logs that carry them out.
 */
public interface ISudoActionsManager {

	ISudoAction[] getSudoActions();

	File getPreInstallScriptFile();

	File getPreInstallLogFile();

	File getPostInstallScriptFile();

	File getPostInstallLogFile();

	File getPreUninstallScriptFile();

	File getPreUninstallLogFile();
}
