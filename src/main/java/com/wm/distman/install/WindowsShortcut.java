package com.wm.distman.install;

import java.io.File;

/**
 * A Start menu shortcut that a product registered for creation (IInstallerAccess.getRegisteredWindowsShortcuts()).
 * folderPathFile is relative to the installation's Start menu folder and may be null.
 */
public class WindowsShortcut {
	public File folderPathFile;
	public File iconPathFile;
	public File workingDirFile;
	public File targetPathFile;
	public int csidl;
	public int iconID;
	public String shortcutName;
	public String args;
	public String description;

	public String toString() {
		return "WindowsShortcut[csidl=" + csidl + ", folder=" + folderPathFile + ", name=" + shortcutName
			+ ", target=" + targetPathFile + ", args=" + args + ", icon=" + iconPathFile + "," + iconID
			+ ", workingDir=" + workingDirFile + ", description=" + description + "]";
	}
}
