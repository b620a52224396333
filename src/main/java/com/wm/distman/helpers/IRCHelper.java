/*
 * Declares an rc script helper: key/value pairs and installer access go in and out through paired
 * setters and getters, and default rc directories and AIX values are read back.
 */
package com.wm.distman.helpers;

import com.wm.distman.install.IInstallerAccess;

import java.io.File;

/**
 * Unix rc scripts that start and stop products with the system.
 */
public interface IRCHelper {

	void init(String library);

	void setKeyValuePairs(String[] keyValuePairs);

	String[] getKeyValuePairs();

	void setInstallerAccess(IInstallerAccess installerAccess);

	IInstallerAccess getInstallerAccess();

	String getDefaultInitRCDir();

	String getDefaultStartRCDir();

	String getDefaultStopRCDir();

	String getAIXRCDir();

	String getAIXInitTabKey();

	void createRCScript(File sourceFile, File initFile, File startFile, File stopFile);

	/**
	 * Removal names the same three files as creation, without the source file.
	 */
	void removeRCScript(File initFile, File startFile, File stopFile);
}
