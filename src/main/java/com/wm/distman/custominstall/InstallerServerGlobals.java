/*
 * Holds shared constants for an installer: Windows registry key paths, default install directories
 * for each OS, the sets of characters not allowed in install paths and start menu names, and names
 * of log, history and product directories and files. Many keys are built by joining earlier
 * constants with a backslash, so changing a base such as REGISTRY_BASE or MAJMIN moves every key
 * derived from it.
 */
package com.wm.distman.custominstall;

import java.io.File;

public class InstallerServerGlobals {	
	public static final String MAJMIN = "10.7";
	
	public static final String REGISTRY_RELATIVE = "Microsoft\\Windows\\CurrentVersion\\Uninstall";
	/**
	 * Adds the "SOFTWARE\\" prefix to the relative path to form the full Uninstall key;
	 * REGISTRY_RELATIVE keeps the form without that prefix.
	 */
	public static final String REGISTRY_BASE = "SOFTWARE\\" + REGISTRY_RELATIVE;
	/**
	 * Follows MAJMIN, so "10.7" gives a subkey ending in "10.7" and changing MAJMIN renames the
	 * current key in REGISTRY_BASE_CURRENT too.
	 */
	public static final String REGISTRY_CURRENT = "SoftwareAG" + MAJMIN;
	public static final String REGISTRY_BASE_CURRENT = REGISTRY_BASE + "\\" + REGISTRY_CURRENT;
		
	/**
	 * Key path and value text used to mark executables to run with administrator rights.
	 */
	public static final String REGISTRY_SHORTCUTS_EXE = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\AppCompatFlags\\Layers";
	public static final String REGISTRY_SHORTCUTS_SETTING = "RUNASADMIN";
	
	/**
	 * Earlier releases' subkeys under REGISTRY_BASE, newest first, stopping at the 8.2 entry (15
	 * entries); the current MAJMIN key is not in it.
	 */
	public static final String REGISTRY_BASE_PREVIOUS_DISPLAY[] = {
		REGISTRY_BASE + "\\" + "SoftwareAG10.5",
		REGISTRY_BASE + "\\" + "SoftwareAG10.4",
		REGISTRY_BASE + "\\" + "SoftwareAG10.3",
		REGISTRY_BASE + "\\" + "SoftwareAG10.2",
		REGISTRY_BASE + "\\" + "SoftwareAG10.1",
		REGISTRY_BASE + "\\" + "SoftwareAG10.0",
		REGISTRY_BASE + "\\" + "SoftwareAG9.12",
		REGISTRY_BASE + "\\" + "SoftwareAG9.10",
		REGISTRY_BASE + "\\" + "SoftwareAG9.9",
		REGISTRY_BASE + "\\" + "SoftwareAG9.8",
		REGISTRY_BASE + "\\" + "SoftwareAG9.7",
		REGISTRY_BASE + "\\" + "SoftwareAG9.6",
		REGISTRY_BASE + "\\" + "SoftwareAG9.5",
		REGISTRY_BASE + "\\" + "SoftwareAG9.0",
		REGISTRY_BASE + "\\" + "webMethods8.2"
	};

	/**
	 * Starts with the same 15 entries in the same order as REGISTRY_BASE_PREVIOUS_DISPLAY, then
	 * adds 8 older ones for 23 in all.
	 */
	public static final String REGISTRY_BASE_PREVIOUS[] = {
		REGISTRY_BASE + "\\" + "SoftwareAG10.5",
		REGISTRY_BASE + "\\" + "SoftwareAG10.4",
		REGISTRY_BASE + "\\" + "SoftwareAG10.3",
		REGISTRY_BASE + "\\" + "SoftwareAG10.2",
		REGISTRY_BASE + "\\" + "SoftwareAG10.1",
		REGISTRY_BASE + "\\" + "SoftwareAG10.0",
		REGISTRY_BASE + "\\" + "SoftwareAG9.12",
		REGISTRY_BASE + "\\" + "SoftwareAG9.10",
		REGISTRY_BASE + "\\" + "SoftwareAG9.9",
		REGISTRY_BASE + "\\" + "SoftwareAG9.8",
		REGISTRY_BASE + "\\" + "SoftwareAG9.7",
		REGISTRY_BASE + "\\" + "SoftwareAG9.6",
		REGISTRY_BASE + "\\" + "SoftwareAG9.5",
		REGISTRY_BASE + "\\" + "SoftwareAG9.0",
		REGISTRY_BASE + "\\" + "webMethods8.2",
		REGISTRY_BASE + "\\" + "webMethods8.1",
		REGISTRY_BASE + "\\" + "webMethods8.0",
		REGISTRY_BASE + "\\" + "webMethods7.1",
		REGISTRY_BASE + "\\" + "webMethods7.0",
		REGISTRY_BASE + "\\" + "webMethods6.5",
		REGISTRY_BASE + "\\" + "webMethods6.2",
		REGISTRY_BASE + "\\" + "webMethods6.1",
		REGISTRY_BASE + "\\" + "webMethods6.0"
	};
	
	public static final String SAG_REGISTRY_KEY = "SOFTWARE\\Software AG";
	/**
	 * The Installations path without the "SOFTWARE\\" prefix; SAG_INSTALLATIONS_REGISTRY_KEY gives
	 * the same path with that prefix.
	 */
	public static final String SAG_INSTALLATIONS_RELATIVE = "Software AG\\Installer\\Installations";
	/**
	 * Nested keys: Installer sits under SAG_REGISTRY_KEY, and Environments and Installations sit
	 * under Installer.
	 */
	public static final String SAG_INSTALLER_REGISTRY_KEY = SAG_REGISTRY_KEY + "\\Installer";	
	public static final String SAG_ENVIRONMENTS_REGISTRY_KEY = SAG_INSTALLER_REGISTRY_KEY + "\\Environments";	
	public static final String SAG_INSTALLATIONS_REGISTRY_KEY = SAG_INSTALLER_REGISTRY_KEY + "\\Installations";

	public static final String DEFAULT_INSTALLDIR_WINDOWS = "SoftwareAG";
	public static final String DEFAULT_INSTALLDIR_UNIX = "/opt/softwareag";
	public static final String DEFAULT_INSTALLDIR_OSX = "/Applications/SoftwareAG";
	
	public static final int MAX_COMMAND_EXEC_CHARS = 5000;
	public static final String AUDITLOG_FILE_NAME = "audit.log";
	public static final String HISTORY_FILE_NAME = "history.txt";
	/**
	 * File.separator makes these paths differ by platform, for example install/history on Unix and
	 * install\history on Windows.
	 */
	public static final String HISTORY_FILE_DIR = "install" + File.separator + "history";
	public static final String INSTALL_PRODUCTS_DIR = "install" + File.separator + "products";
	/**
	 * Each string is a set of characters; the Unix set adds space and tab and the Windows set adds
	 * the forward slash.
	 */
	public static final String ILLEGAL_INSTALLDIR_CHARS ="`!@#$%^&*()+={}[]|;\"'<>?,";
	public static final String ILLEGAL_UNIX_INSTALLDIR_CHARS =" \t"; //   blank space and tab are illegal in installdir path
	public static final String ILLEGAL_UNIX_INSTALLDIR_CHARS_DISPLAY =" \\t"; //   displayable version of space and tab 
	public static final String ILLEGAL_WINDOWS_INSTALLDIR_CHARS ="/";


	/**
	 * Holds every character of ILLEGAL_INSTALLDIR_CHARS plus colon, period, slash and backslash.
	 */
	public static final String ILLEGAL_STARTMENU_CHARS = "`!@#$%^&*()+={}[]|:;\"'<>?,./\\";

	public static final String TOC_PATH = "ImageContents.html";

	
	public static final int MAX_TEXTFIELD_CHARS = 4096;  //max chars accepted by text field

	public static final String WINDOWS_PROGRAM_FILES = "Program Files";
			
	public static final String DEFAULT_INSTALL_LOG = "installLog";
	public static final String DEFAULT_UNINSTALL_LOG = "uninstallLog";
	/**
	 * The suffix is kept apart from the install and uninstall log base names rather than included
	 * in them.
	 */
	public static final String DEFAULT_LOG_SUFFIX = ".txt";		
	
	/**
	 * @uml.property name="INSTALL_SUBDIR"
	 */
	public static final String INSTALL_SUBDIR = "install";
	/**
	 * @uml.property name="INSTALL_LOG_SUBDIR"
	 */
	public static final String INSTALL_LOG_SUBDIR = "logs";
	
	public static final String MIGRATION_LOG = "migrationLog.txt";

	//script names
	public static final String HOSTNAME_SH = "hostname.sh";
}
