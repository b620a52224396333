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
 * The installer's full-trust access. Each member throws UnsupportedOperationException naming the issue
 * that gives it its behaviour.
 */
public class InstallerAccess implements IInstallerAccess {

	public InstallerAccess() {
	}

	// ---- Features
	@Override public boolean isFeatureEnabled(Object feature) { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public void setFeatureEnabled(Object scope, Object feature) { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public void clearFeatureEnabled(Object feature) { throw new UnsupportedOperationException(Issues.WALK); }

	// ---- Install modes
	@Override public boolean isInstaller() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public boolean isInteractiveInstall() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public boolean isConsoleInstall() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public boolean isSilentInstall() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public boolean isScriptInstall() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public boolean isScriptedInstall(boolean flag) { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public boolean isEditScriptInstall() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public boolean isWriteImageScriptInstall() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public boolean isImageWriterInstall() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public boolean getImageWriterInstall() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public boolean isImageReaderInstall() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public boolean isFullImageInstall() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public boolean isDockerCreateImage() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public boolean isRevertInstall() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public boolean isRevertLaunchInstall() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public boolean isDummyInstall() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public boolean isFullUninstall() { throw new UnsupportedOperationException(Issues.UNINSTALL); }
	@Override public void setFullUninstall(boolean full) throws IllegalAccessException { throw new UnsupportedOperationException(Issues.UNINSTALL); }
	@Override public boolean isOverwriteInstall() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public boolean isInstalling() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public boolean isNoInstallDir() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public boolean isProvisioning() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public boolean is32BitInstall() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public boolean isScriptErrorExit() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public int getScriptErrorSeconds() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public boolean getSkipDiskCheck() { throw new UnsupportedOperationException(Issues.WALK); }

	// ---- Command line, scripts
	@Override public String getCommandLineSwitch(String name) { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public List getCommandLineMultiSwitch(String name) { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public CommandLineArgs getCommandLineArgs() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public String getRecordFilename() { throw new UnsupportedOperationException(Issues.SCRIPTS); }
	@Override public SilentInstallManager getSilentInstallManager() { throw new UnsupportedOperationException(Issues.SCRIPTS); }

	// ---- Directories and locations
	@Override public String getInstallDir() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public void setInstallDir(String dir) throws IllegalAccessException { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public File getStandardLocation(String key) { throw new UnsupportedOperationException(Issues.INSTALL); }
	@Override public File getStandardLocation(String key, String sub, String name) { throw new UnsupportedOperationException(Issues.INSTALL); }
	@Override public void setStandardLocation(String key, File file) throws IllegalAccessException { throw new UnsupportedOperationException(Issues.INSTALL); }
	@Override public String getStartMenuFolder() { throw new UnsupportedOperationException(Issues.WINDOWS); }
	@Override public void setStartMenuFolder(String folder) throws IllegalAccessException { throw new UnsupportedOperationException(Issues.WINDOWS); }
	@Override public TempFilesUtils getTempFilesUtils() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public void registerDeleteFile(File file) { throw new UnsupportedOperationException(Issues.UNINSTALL); }
	@Override public Vector getDeleteFiles() throws IllegalAccessException { throw new UnsupportedOperationException(Issues.UNINSTALL); }
	@Override public void setHostName(String hostName) { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public void setInstallerRegistryKey(String key) throws IllegalAccessException { throw new UnsupportedOperationException(Issues.WINDOWS); }

	// ---- Install variables
	@Override public Object getInstallVar(String name) throws IllegalAccessException { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public void setInstallVar(String name, Object value) throws IllegalAccessException { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public void setInstallVar(String name, Object value, int flags) throws IllegalAccessException { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public String getPkgInstallVar(Class refClass, String var) { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public void setPkgInstallVar(Class refClass, String var, String val) { throw new UnsupportedOperationException(Issues.WALK); }

	// ---- Products, server, versions
	@Override public InstallerProductProps getInstallerProductProps() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public void setInstallerProductProps(InstallerProductProps ipp) throws IllegalAccessException { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public Properties getRemoteProductProps() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public String getEncryptionLevel() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public DSConnect getDSConnect() throws IllegalAccessException { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public InstallerClassLoader getInstallerClassLoader() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public InstallerPanelManager getInstallerPanelManager() throws IllegalAccessException { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public String getInstallerVersion(boolean client) { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public void setInstallerVersion(boolean client, String version) throws IllegalAccessException { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public String getInstallerBranding() { throw new UnsupportedOperationException(Issues.INSTALL); }
	@Override public IFixTree getFixTree() { throw new UnsupportedOperationException(Issues.UPDATES); }
	@Override public ChecksumTracker getChecksumTracker() { throw new UnsupportedOperationException(Issues.IMAGES); }
	@Override public ExternalJavaFileScanner getExternalJavaFileScanner() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public DownloadStats getDownloadStats() { throw new UnsupportedOperationException(Issues.INSTALL); }
	@Override public void setDownloadStatistic(DownloadStatistic statistic) { throw new UnsupportedOperationException(Issues.INSTALL); }
	@Override public void setFileSaveManager(IFileSaveManager fileSaveManager) throws IllegalAccessException { throw new UnsupportedOperationException(Issues.INSTALL); }

	// ---- Images
	@Override public InstallImageWriter getInstallImageWriter() { throw new UnsupportedOperationException(Issues.IMAGES); }
	@Override public InstallImageReader getInstallImageReader() { throw new UnsupportedOperationException(Issues.IMAGES); }
	@Override public String getImagePlatform() { throw new UnsupportedOperationException(Issues.IMAGES); }
	@Override public boolean isDefaultImagePlatform() { throw new UnsupportedOperationException(Issues.IMAGES); }

	// ---- JVM
	@Override public Vector getJVMVersionKeys() { throw new UnsupportedOperationException(Issues.INSTALL); }
	@Override public String getDefaultJVMVersion() { throw new UnsupportedOperationException(Issues.INSTALL); }
	@Override public void setDefaultJVMVersion(String key) throws IllegalAccessException { throw new UnsupportedOperationException(Issues.INSTALL); }
	@Override public String getInstallJVMDir(String key, boolean flag) { throw new UnsupportedOperationException(Issues.INSTALL); }
	@Override public void setInstallJVMDir(String key, String path) throws IllegalAccessException { throw new UnsupportedOperationException(Issues.INSTALL); }
	@Override public String getInstallJVMBinDir(String key, boolean flag) { throw new UnsupportedOperationException(Issues.INSTALL); }
	@Override public void setInstallJVMBinDir(String key, String path) throws IllegalAccessException { throw new UnsupportedOperationException(Issues.INSTALL); }
	@Override public String getInstallJVMBin(String key, boolean flag) { throw new UnsupportedOperationException(Issues.INSTALL); }
	@Override public String getInstallJVMBin(boolean flag) { throw new UnsupportedOperationException(Issues.INSTALL); }
	@Override public void setInstallJVMBin(String key, String exe) throws IllegalAccessException { throw new UnsupportedOperationException(Issues.INSTALL); }
	@Override public void setInstallJVMVer(String key, String version) throws IllegalAccessException { throw new UnsupportedOperationException(Issues.INSTALL); }
	@Override public boolean hasJre(String key) { throw new UnsupportedOperationException(Issues.INSTALL); }

	// ---- Locale, resources
	@Override public ResourceBundle getResourceBundle() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public ResourceBundle getResourceBundle(Locale locale) { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public Locale getLocale() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public boolean isNonDefaultLocale() { throw new UnsupportedOperationException(Issues.WALK); }

	// ---- GUI
	@Override public DMPanel getPanel() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public DMButton getNextButton() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public DMButton getPrevButton() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public DMButton getCancelButton() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public DMButton getFinishButton() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public DMButton makeSpinnerButton() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public DMLabel getFooterLabel() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public DMProgressBar getProgressBar() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public ConsoleProgressBar getConsoleProgressBar() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public ProgressUpdater getProgressUpdater() { throw new UnsupportedOperationException(Issues.WALK); }

	// ---- Errors
	@Override public void registerError(InstallerError error) { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public Vector getInstallerErrors() { throw new UnsupportedOperationException(Issues.WALK); }

	// ---- Logs
	@Override public File getDebugLogFile() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public void setDebugLogFile(File file) throws IllegalAccessException { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public FileWriter getDebugLogFileWriter() { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public void setDebugLogFileWriter(FileWriter writer) throws IllegalAccessException { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public File[] getDebugLogFiles() { throw new UnsupportedOperationException(Issues.INSTALL); }

	// ---- Listeners
	@Override public void addExitListener(InstallerExitListener listener) { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public void addCancelListener(InstallerExitListener listener) { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public void addGenericUpdateListener(String type, GenericUpdateListener listener) { throw new UnsupportedOperationException(Issues.WALK); }
	@Override public void removeGenericUpdateListener(String type, GenericUpdateListener listener) { throw new UnsupportedOperationException(Issues.WALK); }

	// ---- Helpers
	@Override public IFileHelper createFileHelper(File file) { throw new UnsupportedOperationException(Issues.CALLS); }
	@Override public IRegistryHelper createRegistryHelper() { throw new UnsupportedOperationException(Issues.WINDOWS); }
	@Override public IWindowsHelper createWindowsHelper() { throw new UnsupportedOperationException(Issues.WINDOWS); }
	@Override public IStartMenuHelper createStartMenuHelper() { throw new UnsupportedOperationException(Issues.WINDOWS); }
	@Override public StartMenuHelperFactory getStartMenuHelperFactory() { throw new UnsupportedOperationException(Issues.WINDOWS); }
	@Override public IStartMenuPropertiesHelper createStartMenuPropertiesHelper() { throw new UnsupportedOperationException(Issues.WINDOWS); }

	// ---- Windows shortcuts, persistence
	@Override public List<WindowsShortcut> getRegisteredWindowsShortcuts() { throw new UnsupportedOperationException(Issues.WINDOWS); }
	@Override public List<String[]> getRegisteredWindowsShortcutProducts() { throw new UnsupportedOperationException(Issues.WINDOWS); }
	@Override public InstallerPersist getInstallerPersist() { throw new UnsupportedOperationException(Issues.WINDOWS); }

	// ---- Managers
	@Override public ISAGEnvironmentManager getSAGEnvironmentManager() { throw new UnsupportedOperationException(Issues.UNIX); }
	@Override public void setSAGEnvironmentManager(ISAGEnvironmentManager manager) throws IllegalAccessException { throw new UnsupportedOperationException(Issues.UNIX); }
	@Override public ISudoActionsManager getSudoActionsManager() { throw new UnsupportedOperationException(Issues.UNIX); }
	@Override public void setSudoActionsManager(ISudoActionsManager manager) throws IllegalAccessException { throw new UnsupportedOperationException(Issues.UNIX); }
}
