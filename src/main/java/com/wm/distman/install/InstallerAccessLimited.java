/*
 * Wraps another IInstallerAccess and forwards most calls to it unchanged, while each member that
 * declares IllegalAccessException throws the exception built by denied and never reaches the
 * delegate. The delegate is the only state, so whatever the wrapper allows works directly on the
 * full access behind it. Refusing is not the same as read-only: several mutators (feature flags,
 * package variables, delete-file registration, errors, listeners, host name) are forwarded. Code
 * given this wrapper has to handle the refusal, as InstallConfigInfo.writeConfigInfo does for
 * getDSConnect, where it then writes no server key.
 */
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
 * A limited access handed to code of the products (platform check methods): it answers the read-only
 * queries through its delegate and refuses every privileged member (those declaring IllegalAccessException).
 */
public class InstallerAccessLimited implements IInstallerAccess {

	private final IInstallerAccess delegate;

	/**
	 * The delegate is not checked for null: a null one gives a NullPointerException on the first
	 * forwarded call, while refused members still throw IllegalAccessException.
	 */
	public InstallerAccessLimited(IInstallerAccess delegate) {
		this.delegate = delegate;
	}

	/** The refusal of a privileged member, logged. */
	private IllegalAccessException denied(String member) {
		// It returns the exception instead of throwing it, so each caller writes throw
		// denied(...), which the compiler accepts as a method that ends there. Each refusal writes
		// one log line with the member name, which is also the only detail in the message.
		DebugLog.println("IAL> refused privileged call " + member + " on a limited installer access");
		return new IllegalAccessException(member + " is not allowed on a limited installer access");
	}

	// ---- Features
	@Override public boolean isFeatureEnabled(Object feature) { return delegate.isFeatureEnabled(feature); }
	/**
	 * Unlike the setters further down, setFeatureEnabled and clearFeatureEnabled are forwarded, so
	 * limited code can change the feature flags of the full access.
	 */
	@Override public void setFeatureEnabled(Object scope, Object feature) { delegate.setFeatureEnabled(scope, feature); }
	@Override public void clearFeatureEnabled(Object feature) { delegate.clearFeatureEnabled(feature); }

	// ---- Install modes
	@Override public boolean isInstaller() { return delegate.isInstaller(); }
	@Override public boolean isInteractiveInstall() { return delegate.isInteractiveInstall(); }
	@Override public boolean isConsoleInstall() { return delegate.isConsoleInstall(); }
	@Override public boolean isSilentInstall() { return delegate.isSilentInstall(); }
	@Override public boolean isScriptInstall() { return delegate.isScriptInstall(); }
	@Override public boolean isScriptedInstall(boolean flag) { return delegate.isScriptedInstall(flag); }
	@Override public boolean isEditScriptInstall() { return delegate.isEditScriptInstall(); }
	@Override public boolean isWriteImageScriptInstall() { return delegate.isWriteImageScriptInstall(); }
	@Override public boolean isImageWriterInstall() { return delegate.isImageWriterInstall(); }
	@Override public boolean getImageWriterInstall() { return delegate.getImageWriterInstall(); }
	@Override public boolean isImageReaderInstall() { return delegate.isImageReaderInstall(); }
	@Override public boolean isFullImageInstall() { return delegate.isFullImageInstall(); }
	@Override public boolean isDockerCreateImage() { return delegate.isDockerCreateImage(); }
	@Override public boolean isRevertInstall() { return delegate.isRevertInstall(); }
	@Override public boolean isRevertLaunchInstall() { return delegate.isRevertLaunchInstall(); }
	@Override public boolean isDummyInstall() { return delegate.isDummyInstall(); }
	@Override public boolean isFullUninstall() { return delegate.isFullUninstall(); }
	/**
	 * Only the mode setter is refused; every mode query reads the delegate's current answer, so it
	 * follows changes made through the full access.
	 */
	@Override public void setFullUninstall(boolean full) throws IllegalAccessException { throw denied("setFullUninstall"); }
	@Override public boolean isOverwriteInstall() { return delegate.isOverwriteInstall(); }
	@Override public boolean isInstalling() { return delegate.isInstalling(); }
	@Override public boolean isNoInstallDir() { return delegate.isNoInstallDir(); }
	@Override public boolean isProvisioning() { return delegate.isProvisioning(); }
	@Override public boolean is32BitInstall() { return delegate.is32BitInstall(); }
	@Override public boolean isScriptErrorExit() { return delegate.isScriptErrorExit(); }
	@Override public int getScriptErrorSeconds() { return delegate.getScriptErrorSeconds(); }
	@Override public boolean getSkipDiskCheck() { return delegate.getSkipDiskCheck(); }

	// ---- Command line, scripts
	@Override public String getCommandLineSwitch(String name) { return delegate.getCommandLineSwitch(name); }
	/**
	 * The command line objects and the SilentInstallManager come back from the delegate as they
	 * are; the wrapper adds no wrapping of its own to them.
	 */
	@Override public List getCommandLineMultiSwitch(String name) { return delegate.getCommandLineMultiSwitch(name); }
	@Override public CommandLineArgs getCommandLineArgs() { return delegate.getCommandLineArgs(); }
	@Override public String getRecordFilename() { return delegate.getRecordFilename(); }
	@Override public SilentInstallManager getSilentInstallManager() { return delegate.getSilentInstallManager(); }

	// ---- Directories and locations
	@Override public String getInstallDir() { return delegate.getInstallDir(); }
	/**
	 * All location setters are refused, so the install directory, standard locations and start
	 * menu folder can be read here but not changed.
	 */
	@Override public void setInstallDir(String dir) throws IllegalAccessException { throw denied("setInstallDir"); }
	@Override public File getStandardLocation(String key) { return delegate.getStandardLocation(key); }
	@Override public File getStandardLocation(String key, String sub, String name) { return delegate.getStandardLocation(key, sub, name); }
	@Override public void setStandardLocation(String key, File file) throws IllegalAccessException { throw denied("setStandardLocation"); }
	@Override public String getStartMenuFolder() { return delegate.getStartMenuFolder(); }
	@Override public void setStartMenuFolder(String folder) throws IllegalAccessException { throw denied("setStartMenuFolder"); }
	@Override public TempFilesUtils getTempFilesUtils() { return delegate.getTempFilesUtils(); }
	/**
	 * Registering a file for deletion is forwarded, but reading the list back (getDeleteFiles) is
	 * refused, so limited code can add to the list but cannot see it.
	 */
	@Override public void registerDeleteFile(File file) { delegate.registerDeleteFile(file); }
	@Override public Vector getDeleteFiles() throws IllegalAccessException { throw denied("getDeleteFiles"); }
	@Override public void setHostName(String hostName) { delegate.setHostName(hostName); }
	@Override public void setInstallerRegistryKey(String key) throws IllegalAccessException { throw denied("setInstallerRegistryKey"); }

	// ---- Install variables
	@Override public Object getInstallVar(String name) throws IllegalAccessException { throw denied("getInstallVar"); }
	/**
	 * Both setInstallVar overloads and getInstallVar are refused, while the per-class package
	 * variables below are forwarded in both directions.
	 */
	@Override public void setInstallVar(String name, Object value) throws IllegalAccessException { throw denied("setInstallVar"); }
	@Override public void setInstallVar(String name, Object value, int flags) throws IllegalAccessException { throw denied("setInstallVar"); }
	@Override public String getPkgInstallVar(Class refClass, String var) { return delegate.getPkgInstallVar(refClass, var); }
	@Override public void setPkgInstallVar(Class refClass, String var, String val) { delegate.setPkgInstallVar(refClass, var, val); }

	// ---- Products, server, versions
	@Override public InstallerProductProps getInstallerProductProps() { return delegate.getInstallerProductProps(); }
	/**
	 * getInstallerProductProps is forwarded but its setter is refused; getRemoteProductProps
	 * returns the delegate's Properties object unwrapped.
	 */
	@Override public void setInstallerProductProps(InstallerProductProps ipp) throws IllegalAccessException { throw denied("setInstallerProductProps"); }
	@Override public Properties getRemoteProductProps() { return delegate.getRemoteProductProps(); }
	@Override public String getEncryptionLevel() { return delegate.getEncryptionLevel(); }
	/**
	 * Refusing getDSConnect keeps the server connection out of reach; InstallConfigInfo catches
	 * this refusal and writes the file without the server key.
	 */
	@Override public DSConnect getDSConnect() throws IllegalAccessException { throw denied("getDSConnect"); }
	@Override public InstallerClassLoader getInstallerClassLoader() { return delegate.getInstallerClassLoader(); }
	@Override public InstallerPanelManager getInstallerPanelManager() throws IllegalAccessException { throw denied("getInstallerPanelManager"); }
	@Override public String getInstallerVersion(boolean client) { return delegate.getInstallerVersion(client); }
	@Override public void setInstallerVersion(boolean client, String version) throws IllegalAccessException { throw denied("setInstallerVersion"); }
	@Override public String getInstallerBranding() { return delegate.getInstallerBranding(); }
	@Override public IFixTree getFixTree() { return delegate.getFixTree(); }
	@Override public ChecksumTracker getChecksumTracker() { return delegate.getChecksumTracker(); }
	@Override public ExternalJavaFileScanner getExternalJavaFileScanner() { return delegate.getExternalJavaFileScanner(); }
	@Override public DownloadStats getDownloadStats() { return delegate.getDownloadStats(); }
	@Override public void setDownloadStatistic(DownloadStatistic statistic) { delegate.setDownloadStatistic(statistic); }
	@Override public void setFileSaveManager(IFileSaveManager fileSaveManager) throws IllegalAccessException { throw denied("setFileSaveManager"); }

	// ---- Images
	@Override public InstallImageWriter getInstallImageWriter() { return delegate.getInstallImageWriter(); }
	/**
	 * The image writer and reader come back from the delegate as they are, so their methods are
	 * not limited by this wrapper.
	 */
	@Override public InstallImageReader getInstallImageReader() { return delegate.getInstallImageReader(); }
	@Override public String getImagePlatform() { return delegate.getImagePlatform(); }
	@Override public boolean isDefaultImagePlatform() { return delegate.isDefaultImagePlatform(); }

	// ---- JVM
	@Override public Vector getJVMVersionKeys() { return delegate.getJVMVersionKeys(); }
	/**
	 * Every JVM setter is refused and every getter forwarded; InstallSetEnv reads only
	 * getInstallJVMDir and getInstallJVMBinDir, so it writes the same script through this wrapper
	 * as through the full access.
	 */
	@Override public String getDefaultJVMVersion() { return delegate.getDefaultJVMVersion(); }
	@Override public void setDefaultJVMVersion(String key) throws IllegalAccessException { throw denied("setDefaultJVMVersion"); }
	@Override public String getInstallJVMDir(String key, boolean flag) { return delegate.getInstallJVMDir(key, flag); }
	@Override public void setInstallJVMDir(String key, String path) throws IllegalAccessException { throw denied("setInstallJVMDir"); }
	@Override public String getInstallJVMBinDir(String key, boolean flag) { return delegate.getInstallJVMBinDir(key, flag); }
	@Override public void setInstallJVMBinDir(String key, String path) throws IllegalAccessException { throw denied("setInstallJVMBinDir"); }
	@Override public String getInstallJVMBin(String key, boolean flag) { return delegate.getInstallJVMBin(key, flag); }
	@Override public String getInstallJVMBin(boolean flag) { return delegate.getInstallJVMBin(flag); }
	@Override public void setInstallJVMBin(String key, String exe) throws IllegalAccessException { throw denied("setInstallJVMBin"); }
	@Override public void setInstallJVMVer(String key, String version) throws IllegalAccessException { throw denied("setInstallJVMVer"); }
	@Override public boolean hasJre(String key) { return delegate.hasJre(key); }

	// ---- Locale, resources
	@Override public ResourceBundle getResourceBundle() { return delegate.getResourceBundle(); }
	/**
	 * Resource bundles and the locale are plain reads of the delegate.
	 */
	@Override public ResourceBundle getResourceBundle(Locale locale) { return delegate.getResourceBundle(locale); }
	@Override public Locale getLocale() { return delegate.getLocale(); }
	@Override public boolean isNonDefaultLocale() { return delegate.isNonDefaultLocale(); }

	// ---- GUI
	@Override public DMPanel getPanel() { return delegate.getPanel(); }
	/**
	 * The GUI objects are returned unwrapped, so limited code can use the delegate's own buttons,
	 * labels and progress bars.
	 */
	@Override public DMButton getNextButton() { return delegate.getNextButton(); }
	@Override public DMButton getPrevButton() { return delegate.getPrevButton(); }
	@Override public DMButton getCancelButton() { return delegate.getCancelButton(); }
	@Override public DMButton getFinishButton() { return delegate.getFinishButton(); }
	@Override public DMButton makeSpinnerButton() { return delegate.makeSpinnerButton(); }
	@Override public DMLabel getFooterLabel() { return delegate.getFooterLabel(); }
	@Override public DMProgressBar getProgressBar() { return delegate.getProgressBar(); }
	@Override public ConsoleProgressBar getConsoleProgressBar() { return delegate.getConsoleProgressBar(); }
	@Override public ProgressUpdater getProgressUpdater() { return delegate.getProgressUpdater(); }

	// ---- Errors
	@Override public void registerError(InstallerError error) { delegate.registerError(error); }
	/**
	 * registerError adds to the delegate's errors, which getInstallerErrors then shows to every
	 * holder of either access.
	 */
	@Override public Vector getInstallerErrors() { return delegate.getInstallerErrors(); }

	// ---- Logs
	@Override public File getDebugLogFile() { return delegate.getDebugLogFile(); }
	/**
	 * The log file and its writer can be read and used but not replaced.
	 */
	@Override public void setDebugLogFile(File file) throws IllegalAccessException { throw denied("setDebugLogFile"); }
	@Override public FileWriter getDebugLogFileWriter() { return delegate.getDebugLogFileWriter(); }
	@Override public void setDebugLogFileWriter(FileWriter writer) throws IllegalAccessException { throw denied("setDebugLogFileWriter"); }
	@Override public File[] getDebugLogFiles() { return delegate.getDebugLogFiles(); }

	// ---- Listeners
	@Override public void addExitListener(InstallerExitListener listener) { delegate.addExitListener(listener); }
	/**
	 * Listeners are added to the delegate, so they are called like those added through the full
	 * access; only generic update listeners can be removed here.
	 */
	@Override public void addCancelListener(InstallerExitListener listener) { delegate.addCancelListener(listener); }
	@Override public void addGenericUpdateListener(String type, GenericUpdateListener listener) { delegate.addGenericUpdateListener(type, listener); }
	@Override public void removeGenericUpdateListener(String type, GenericUpdateListener listener) { delegate.removeGenericUpdateListener(type, listener); }

	// ---- Helpers
	@Override public IFileHelper createFileHelper(File file) { return delegate.createFileHelper(file); }
	/**
	 * Each helper is created by the delegate and returned unchanged.
	 */
	@Override public IRegistryHelper createRegistryHelper() { return delegate.createRegistryHelper(); }
	@Override public IWindowsHelper createWindowsHelper() { return delegate.createWindowsHelper(); }
	@Override public IStartMenuHelper createStartMenuHelper() { return delegate.createStartMenuHelper(); }
	@Override public StartMenuHelperFactory getStartMenuHelperFactory() { return delegate.getStartMenuHelperFactory(); }
	@Override public IStartMenuPropertiesHelper createStartMenuPropertiesHelper() { return delegate.createStartMenuPropertiesHelper(); }

	// ---- Windows shortcuts, persistence
	@Override public List<WindowsShortcut> getRegisteredWindowsShortcuts() { return delegate.getRegisteredWindowsShortcuts(); }
	/**
	 * Shortcut lists and the persistence object are forwarded as the delegate returns them.
	 */
	@Override public List<String[]> getRegisteredWindowsShortcutProducts() { return delegate.getRegisteredWindowsShortcutProducts(); }
	@Override public InstallerPersist getInstallerPersist() { return delegate.getInstallerPersist(); }

	// ---- Managers
	@Override public ISAGEnvironmentManager getSAGEnvironmentManager() { return delegate.getSAGEnvironmentManager(); }
	/**
	 * The environment and sudo action managers can be read but not replaced; their own methods are
	 * not limited by this wrapper.
	 */
	@Override public void setSAGEnvironmentManager(ISAGEnvironmentManager manager) throws IllegalAccessException { throw denied("setSAGEnvironmentManager"); }
	@Override public ISudoActionsManager getSudoActionsManager() { return delegate.getSudoActionsManager(); }
	@Override public void setSudoActionsManager(ISudoActionsManager manager) throws IllegalAccessException { throw denied("setSudoActionsManager"); }
}
