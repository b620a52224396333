package com.wm.distman.install;

import com.softwareag.installer.fixes.tree.IFixTree;
import com.wm.distman.helpers.IFileHelper;
import com.wm.distman.helpers.IRegistryHelper;
import com.wm.distman.helpers.IStartMenuHelper;
import com.wm.distman.helpers.IStartMenuPropertiesHelper;
import com.wm.distman.helpers.IWindowsHelper;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * What the installer core offers to the panels and helpers of the custom install: install modes, features,
 * directories, install variables, products, GUI parts and helper factories.
 * Members that throw IllegalAccessException are privileged: a limited access (InstallerAccessLimited) refuses them.
 */
public interface IInstallerAccess {

	// ---- Features

	/** Whether this core implements a feature (always a String); also true for names registered with setFeatureEnabled. */
	boolean isFeatureEnabled(Object feature);

	/** Registers a feature of the server side; scope is null (unknown owner). */
	void setFeatureEnabled(Object scope, Object feature);

	/** Forgets a registered feature; null forgets all. */
	void clearFeatureEnabled(Object feature);

	// ---- Install modes

	/** False only in the uninstaller. */
	boolean isInstaller();

	/** The user can be asked (GUI or interactive console). */
	boolean isInteractiveInstall();

	/** Text mode instead of Swing. */
	boolean isConsoleInstall();

	/** Driven by a script, nothing is asked. */
	boolean isSilentInstall();

	/** A script is being recorded (-writeScript), see getRecordFilename(). */
	boolean isScriptInstall();

	/** Values are read from a script (-readScript). */
	boolean isScriptedInstall(boolean flag);

	/** A script is edited: panels are walked, nothing is installed. */
	boolean isEditScriptInstall();

	/** A script that creates an image is written: nothing is installed. */
	boolean isWriteImageScriptInstall();

	/** Products go into an image file instead of being installed. */
	boolean isImageWriterInstall();

	/** Same as isImageWriterInstall(). */
	boolean getImageWriterInstall();

	/** Products are installed from an image file instead of the server. */
	boolean isImageReaderInstall();

	/** The image holds all products of the server. */
	boolean isFullImageInstall();

	/** A Docker image is being created. */
	boolean isDockerCreateImage();

	/** Reverting to the archived previous version. */
	boolean isRevertInstall();

	boolean isRevertLaunchInstall();

	/** -dummyInstall: progress is simulated, nothing copied (unless option filecopy). */
	boolean isDummyInstall();

	/** The uninstall removes all products. */
	boolean isFullUninstall();

	void setFullUninstall(boolean full) throws IllegalAccessException;

	boolean isOverwriteInstall();

	/** Files are really installed in this run (not only a script or an image). */
	boolean isInstalling();

	/** This run has no install directory. */
	boolean isNoInstallDir();

	boolean isProvisioning();

	/** -32BitInstall */
	boolean is32BitInstall();

	/** -scriptErrorExit: a silent run exits even when errors were registered. */
	boolean isScriptErrorExit();

	/** -scriptErrorInteract seconds, -1 if not given. */
	int getScriptErrorSeconds();

	/** Skip the free disk space check. */
	boolean getSkipDiskCheck();

	// ---- Command line, scripts

	/** The value of -name, "true" for a flag, null if absent. */
	String getCommandLineSwitch(String name);

	/** All values (String) after -name, null if absent. */
	List getCommandLineMultiSwitch(String name);

	CommandLineArgs getCommandLineArgs();

	/** The script file being written or edited, may be null. */
	String getRecordFilename();

	/** May be null. */
	SilentInstallManager getSilentInstallManager();

	// ---- Directories and locations

	/** May be null while a script or image is written. */
	String getInstallDir();

	void setInstallDir(String dir) throws IllegalAccessException;

	/** Keys historyFile, panelValuesProps, jarsDir, cleanupBatchFile, startMenuBatch, runasadmin32, runasadmin64; null if unknown. */
	File getStandardLocation(String key);

	/** The file name (in sub, may be null) inside the location key. */
	File getStandardLocation(String key, String sub, String name);

	void setStandardLocation(String key, File file) throws IllegalAccessException;

	/** May be null. */
	String getStartMenuFolder();

	void setStartMenuFolder(String folder) throws IllegalAccessException;

	TempFilesUtils getTempFilesUtils();

	/** Deletes file at the end of the run. */
	void registerDeleteFile(File file);

	/** Vector of File registered with registerDeleteFile. */
	Vector getDeleteFiles() throws IllegalAccessException;

	void setHostName(String hostName);

	void setInstallerRegistryKey(String key) throws IllegalAccessException;

	// ---- Install variables

	/** null if unset. */
	Object getInstallVar(String name) throws IllegalAccessException;

	void setInstallVar(String name, Object value) throws IllegalAccessException;

	/** flags: how the variable is kept (the sudo password is stored with 1; the variable must not be read-only). */
	void setInstallVar(String name, Object value, int flags) throws IllegalAccessException;

	/** A variable global to the package of refClass. */
	String getPkgInstallVar(Class refClass, String var);

	void setPkgInstallVar(Class refClass, String var, String val);

	// ---- Products, server, versions

	InstallerProductProps getInstallerProductProps();

	void setInstallerProductProps(InstallerProductProps ipp) throws IllegalAccessException;

	/** The server's product catalogue. */
	Properties getRemoteProductProps();

	String getEncryptionLevel();

	/** May be null. */
	DSConnect getDSConnect() throws IllegalAccessException;

	/** Holds the loaded product jars; may be null. */
	InstallerClassLoader getInstallerClassLoader();

	InstallerPanelManager getInstallerPanelManager() throws IllegalAccessException;

	/** true: the client's version, false: the server's. */
	String getInstallerVersion(boolean client);

	void setInstallerVersion(boolean client, String version) throws IllegalAccessException;

	/** May be null. */
	String getInstallerBranding();

	/** May be null. */
	IFixTree getFixTree();

	ChecksumTracker getChecksumTracker();

	ExternalJavaFileScanner getExternalJavaFileScanner();

	DownloadStats getDownloadStats();

	void setDownloadStatistic(DownloadStatistic statistic);

	void setFileSaveManager(IFileSaveManager fileSaveManager) throws IllegalAccessException;

	// ---- Images

	InstallImageWriter getInstallImageWriter();

	InstallImageReader getInstallImageReader();

	/** The image's target platform code, null for this platform. */
	String getImagePlatform();

	boolean isDefaultImagePlatform();

	// ---- JVM

	/** Vector of String keys such as 1.8, 1.8_64. */
	Vector getJVMVersionKeys();

	String getDefaultJVMVersion();

	void setDefaultJVMVersion(String key) throws IllegalAccessException;

	/** null if key is not defined. */
	String getInstallJVMDir(String key, boolean flag);

	void setInstallJVMDir(String key, String path) throws IllegalAccessException;

	String getInstallJVMBinDir(String key, boolean flag);

	void setInstallJVMBinDir(String key, String path) throws IllegalAccessException;

	/** key null: the default JVM. */
	String getInstallJVMBin(String key, boolean flag);

	String getInstallJVMBin(boolean flag);

	void setInstallJVMBin(String key, String exe) throws IllegalAccessException;

	void setInstallJVMVer(String key, String version) throws IllegalAccessException;

	boolean hasJre(String key);

	// ---- Locale, resources

	ResourceBundle getResourceBundle();

	ResourceBundle getResourceBundle(Locale locale);

	/** May be null. */
	Locale getLocale();

	boolean isNonDefaultLocale();

	// ---- GUI

	/** The content area of the current panel. */
	DMPanel getPanel();

	DMButton getNextButton();

	DMButton getPrevButton();

	DMButton getCancelButton();

	DMButton getFinishButton();

	DMButton makeSpinnerButton();

	DMLabel getFooterLabel();

	DMProgressBar getProgressBar();

	ConsoleProgressBar getConsoleProgressBar();

	ProgressUpdater getProgressUpdater();

	// ---- Errors

	void registerError(InstallerError error);

	/** Vector of InstallerError; may be null. */
	Vector getInstallerErrors();

	// ---- Logs

	File getDebugLogFile();

	void setDebugLogFile(File file) throws IllegalAccessException;

	/** null if not yet set. */
	FileWriter getDebugLogFileWriter();

	void setDebugLogFileWriter(FileWriter writer) throws IllegalAccessException;

	File[] getDebugLogFiles();

	// ---- Listeners

	void addExitListener(InstallerExitListener listener);

	void addCancelListener(InstallerExitListener listener);

	/** type "": all types. */
	void addGenericUpdateListener(String type, GenericUpdateListener listener);

	void removeGenericUpdateListener(String type, GenericUpdateListener listener);

	// ---- Helpers

	IFileHelper createFileHelper(File file);

	IRegistryHelper createRegistryHelper();

	/** May be null. */
	IWindowsHelper createWindowsHelper();

	IStartMenuHelper createStartMenuHelper();

	StartMenuHelperFactory getStartMenuHelperFactory();

	IStartMenuPropertiesHelper createStartMenuPropertiesHelper();

	// ---- Windows shortcuts, persistence

	/** Never null. */
	List<WindowsShortcut> getRegisteredWindowsShortcuts();

	/** The products of each registered shortcut, parallel to getRegisteredWindowsShortcuts(). */
	List<String[]> getRegisteredWindowsShortcutProducts();

	InstallerPersist getInstallerPersist();

	// ---- Managers

	/** May be null. */
	ISAGEnvironmentManager getSAGEnvironmentManager();

	void setSAGEnvironmentManager(ISAGEnvironmentManager manager) throws IllegalAccessException;

	/** null: no sudo scripts in this run. */
	ISudoActionsManager getSudoActionsManager();

	void setSudoActionsManager(ISudoActionsManager manager) throws IllegalAccessException;
}
