/*
 * Declares calls on Start menu folders and shortcuts, each addressed by a csidl root and a folder
 * path below it, with a shortcut name added for shortcut calls. Folders can be created, listed,
 * tested and deleted, and each field set by createShortcut has its own getter.
 */
package com.wm.distman.helpers;

/**
 * Windows Start menu folders and shortcuts. csidl: 2 = CSIDL_PROGRAMS, 23 = CSIDL_COMMON_PROGRAMS.
 */
public interface IStartMenuHelper {

	/** Loads the native helper library; null means nothing is loaded. */
	void init(String library);

	void createFolder(int csidl, String folderPath) throws StartMenuHelperException;

	void deleteFolder(int csidl, String folderPath) throws StartMenuHelperException;

	void deleteFolderRecursive(int csidl, String folderPath) throws StartMenuHelperException;

	/**
	 * The extra flag selects whether recursive deletion is limited to empty folders.
	 */
	void deleteFolderRecursive(int csidl, String folderPath, boolean deleteEmptyOnly) throws StartMenuHelperException;

	String[] listFolders(int csidl, String folderPath) throws StartMenuHelperException;

	boolean folderExists(int csidl, String folderPath) throws StartMenuHelperException;

	/**
	 * The getters below read back these fields one by one: targetPath through getPath or
	 * resolveShortcut, args through getArguments, workingDir through getWorkingDirectory, and
	 * iconPath and iconId through getIconPath and getIconID.
	 */
	void createShortcut(int csidl, String folderPath, String shortcutName, String targetPath, String args,
			String iconPath, int iconId, String workingDir, String description) throws StartMenuHelperException;

	void deleteShortcut(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException;

	String[] listShortcuts(int csidl, String folderPath) throws StartMenuHelperException;

	boolean shortcutExists(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException;

	/** The target path of the shortcut (same as getPath). */
	String resolveShortcut(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException;

	String getPath(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException;

	String getDescription(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException;

	String getWorkingDirectory(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException;

	String getArguments(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException;

	String getIconPath(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException;

	int getIconID(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException;
}
