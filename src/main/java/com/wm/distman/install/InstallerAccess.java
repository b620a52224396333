package com.wm.distman.install;

import com.softwareag.installer.fixes.tree.IFixTree;
import com.wm.distman.custominstall.FeatureEnabledChecker;
import com.wm.distman.custominstall.InstallerVersion;
import com.wm.distman.helpers.FileHelper;
import com.wm.distman.helpers.IFileHelper;
import com.wm.distman.helpers.IRegistryHelper;
import com.wm.distman.helpers.IStartMenuHelper;
import com.wm.distman.helpers.IStartMenuPropertiesHelper;
import com.wm.distman.helpers.IWindowsHelper;
import com.wm.distman.helpers.RegistryHelper;
import com.wm.distman.helpers.RegistryHelperWrapper;
import com.wm.distman.helpers.StartMenuHelper;
import com.wm.distman.helpers.StartMenuHelperWrapper;
import com.wm.distman.helpers.StartMenuPropertiesHelper;
import com.wm.distman.helpers.WindowsHelper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.Timer;

/**
 * The installer's full-trust access: install modes (from the command line), features,
 * install variables, directories, the product model and the server connection, the wizard's
 * GUI parts and the helper factories.
 */
public class InstallerAccess implements IInstallerAccess {

	/** Base name of the installer's message bundle. */
	static final String RESOURCE_BUNDLE = "com.wm.distman.custominstall.CustomInstallMessages";

	/** The export strength of this client; components for the level "Any" match it too. */
	private static final String ENCRYPTION_LEVEL = "Strong";

	// ------------------------------------------------------------------------------------
	// Features: the one list. true = this core implements the path the feature selects.
	// ------------------------------------------------------------------------------------

	private static final Map<String, Boolean> FEATURES = new LinkedHashMap<String, Boolean>();

	private static void feature(String name, boolean on) {
		FEATURES.put(name, Boolean.valueOf(on));
	}

	static {
		feature("addDelayFile", true);
		feature("anyWindows", true);
		feature("archiving", true);
		feature("branding", true);
		feature("browserPathArg", true);
		feature("buildModuleCompressedSize", true);
		feature("bulkJarsDownload", true);
		feature("bulkJarsDownloadClient", true);
		feature("byteDisplayString", true);
		feature("calcDisplayVersionString", true);
		feature("calcMD5", true);
		feature("cancelCopyClient", true);
		feature("cancelListeners", true);
		feature("checkJavaVersion", true);
		feature("checksumTracker", true);
		feature("cleanupAllTempDirs", true);
		feature("combinedScript", true);
		feature("createSymlinks", true);
		feature("debugFile", true);
		// false: the panels put the log into the install directory (InstallDirWizardPanel,
		// ServerSideUtils.setupInstallLog); the core keeps it in the temp directory until then
		feature("debugLogSovereignty", false);
		feature("delayFilesClient", true);
		feature("dependProductIndex", true);
		feature("diskSpaceFree", true);
		feature("displayException", true);
		feature("distmandialog", true);
		feature("dockerCreateImageEnabled", true);
		feature("downloadDir", true);
		feature("downloadStats", true);
		feature("dscSHA256", true);
		feature("dummyInstall", true);
		feature("dumpStackTrace", true);
		feature("editScript", true);
		feature("execCommandWorkingDir", true);
		feature("externalJavaFileScanner", true);
		feature("fixedGetMultiRootNo", true);
		feature("fullImageInstall", true);
		feature("genericUpdates", true);
		feature("getAlwaysExecutePanels", true);
		feature("getDebugLogFiles", true);
		feature("getDependProducts", true);
		feature("getDummyJarFile", true);
		feature("getLastRequestedEntry", true);
		feature("getProductHash", true);
		feature("getProductResBundString", true);
		feature("getStandardLocation", true);
		feature("getStandardLocation2", true);
		feature("gprotocol", true);
		feature("guiUtils", true);
		feature("hostName", true);
		feature("IFileSaveManager", true);
		feature("imageAutoSelect", true);
		feature("imageScript", true);
		feature("imageWriterFix", true);
		feature("inputStreamRunnable", true);
		feature("insertObsoleteCustomPanels", true);
		feature("installConfigInfo", true);
		feature("installConfigInfoRead", true);
		feature("installerDialogStrings", true);
		feature("installerPanelSort", true);
		feature("installerProductPropsCached", true);
		feature("installerVersion", true);
		feature("is32BitInstall", true);
		feature("isInstalling", true);
		feature("isInteractiveInstall", true);
		feature("isRoot", true);
		feature("ISAGEnvironmentManagerClient", true);
		feature("isSymLink", true);
		feature("ISudoActionsManager", true);
		feature("jarVersion", true);
		feature("jreCheck", true);
		feature("lastError", true);
		feature("lastErrorFile", true);
		feature("linuxType", true);
		feature("loadJarFile", true);
		feature("makeSpinnerButton", true);
		feature("multipleJVM", true);
		// false: this build has no native launcher, the uninstaller is started with java
		feature("nativestart", false);
		feature("newFilePerms", true);
		feature("newProgressUpdater", true);
		feature("newStringDialog", true);
		feature("noSetStartMenuFolder", true);
		feature("optionalPlatformExclude", true);
		feature("packageGlobalVar", true);
		feature("panelValuesProp", true);
		feature("partialConfigClient", true);
		feature("productJars", true);
		feature("productVersionString", true);
		feature("registryHelperWrapper", true);
		feature("registryKey", true);
		feature("replaceTilde", true);
		feature("requiresPlatformExclude", true);
		feature("revertFreezeFix", true);
		// the last install directory per server (SAGEnv); on Windows it is written with
		// SAGEnv.writeRegistryEntries
		feature("sagpref", true);
		feature("SAGEnv", true);
		feature("scriptAllowLocalSelect", true);
		feature("scriptErrorExit", true);
		feature("scriptErrorSeconds", true);
		feature("scriptNoExit", true);
		feature("serverImageScriptLatest", true);
		feature("setCurrentItemSize", true);
		feature("setDefaultFont", true);
		feature("setDefaultJVMVersion", true);
		feature("setEnvScript", true);
		feature("setFeatureEnabled", true);
		feature("simGetFilename", true);
		feature("skipDiskCheck", true);
		feature("startMenuDeleteEmptyOnly", true);
		feature("stopStartProducts", true);
		feature("tempFilesUtils", true);
		feature("tempFilesUtilsList", true);
		feature("tempFilesUtilsMove", true);
		feature("tempFileUtils", true);
		feature("testWrite", true);
		feature("textFilesNotModified", true);
		feature("updateLogs", true);
		feature("warningFinishPopup", true);
		feature("windowsShortcutsClient", true);
		feature("wow6432RHDisableClient", true);
		feature("wow6432RHDisableServer", true);
		feature("writeProductPropFile2", true);
		feature("writeResourceFile", true);
	}

	/** features of the server side registered with setFeatureEnabled */
	private final Set<Object> registeredFeatures = Collections.synchronizedSet(new HashSet<Object>());

	// ------------------------------------------------------------------------------------
	// state
	// ------------------------------------------------------------------------------------

	/** switch name (without '-') -> its values */
	private final Map<String, List<String>> switches;
	private final boolean installer;
	private final CommandLineArgs commandLineArgs;
	/** the script read and recorded; always there (its read file name is "" without a script) */
	private final SilentInstallManager silentInstallManager;

	private final Hashtable installVars = new Hashtable();
	private final Hashtable standardLocations = new Hashtable();
	private final Vector installerErrors = new Vector();
	private final Vector cancelListeners = new Vector();
	private final Vector deleteFiles = new Vector();
	private boolean fullUninstall = false;
	private boolean revertLaunch = false;
	/** the timing of this run's downloads, from the start on */
	private final DownloadStats downloadStats = new DownloadStats();
	private DownloadStatistic downloadStatistic = null;
	private IFileSaveManager fileSaveManager = null;
	private StartMenuHelperFactory startMenuHelperFactory = null;
	private final Hashtable genericUpdateListeners = new Hashtable();

	private String installDir = null;
	private String startMenuFolder = null;
	private String hostName = null;
	private String clientVersion;
	private String serverVersion;
	private final String encryptionLevel;
	private final Locale locale;

	private InstallerProductProps installerProductProps = null;
	private Properties remoteProductProps = null;
	private DSConnect dsConnect = null;
	private InstallerClassLoader installerClassLoader = null;
	private TempFilesUtils tempFilesUtils = null;
	private InstallerPanelManager installerPanelManager = null;
	private ExternalJavaFileScanner externalJavaFileScanner = null;
	private InstallImageWriter installImageWriter = null;
	private InstallImageReader installImageReader = null;
	private ChecksumTracker checksumTracker = null;
	private ISAGEnvironmentManager sagEnvironmentManager = null;
	private ISudoActionsManager sudoActionsManager = null;
	/** the updates chosen in this run; the installer offers none to choose, so it stays null */
	private IFixTree fixTree = null;

	private FileWriter debugLogWriter = null;

	private final Hashtable jvmDirs = new Hashtable();
	private final Hashtable jvmBinDirs = new Hashtable();
	private final Hashtable jvmBins = new Hashtable();
	private final Hashtable jvmVersions = new Hashtable();
	private String defaultJVMVersion = null;

	// GUI parts (created by the wizard, also in console mode)
	private DMPanel panel = null;
	private DMButton nextButton = null;
	private DMButton prevButton = null;
	private DMButton cancelButton = null;
	private DMButton finishButton = null;
	private DMLabel footerLabel = null;
	private DMProgressBar progressBar = null;
	private final ConsoleProgressBar consoleProgressBar = new ConsoleProgressBar();
	private final ProgressUpdater progressUpdater = new ProgressUpdater();

	public InstallerAccess() {
		// No switches and installer true: an interactive, non-console install with nothing on the
		// command line.
		this(new LinkedHashMap<String, List<String>>(), true);
	}

	/**
	 * @param switches the command line: switch name (without the '-') to its values
	 * @param installer false in the uninstaller
	 */
	InstallerAccess(Map<String, List<String>> switches, boolean installer) {
		this.switches = switches;
		this.installer = installer;
		String v = new InstallerVersion().getInstallerVersion();
		this.clientVersion = v;
		// Both versions start as this installer's own; setInstallerVersion changes each one
		// separately.
		this.serverVersion = v;
		this.encryptionLevel = ENCRYPTION_LEVEL;
		this.locale = parseLocale(switchValue("locale"));
		this.commandLineArgs = new CommandLineArgs(switches);
		// Made last, when every other field is set, since it is handed this.
		this.silentInstallManager = new SilentInstallManager(this);
	}

	private static Locale parseLocale(String s) {
		// null or empty means no -locale; getLocale then uses the JVM's default.
		if (s == null || s.length() == 0) {
			return null;
		}
		// "de_DE" and "de-DE" both give language and country. A third part is the variant, and
		// parts after the third are dropped.
		String[] p = s.split("[_-]");
		if (p.length == 1) {
			return new Locale(p[0]);
		}
		if (p.length == 2) {
			return new Locale(p[0], p[1]);
		}
		return new Locale(p[0], p[1], p[2]);
	}

	private String switchValue(String name) {
		List<String> values = switches.get(name);
		if (values == null) {
			return null;
		}
		// A switch given without a value reads "true": "-console" gives "true", and a missing
		// switch gives null.
		return values.isEmpty() ? "true" : values.get(0);
	}

	private boolean hasSwitch(String name) {
		return switches.containsKey(name);
	}

	// ---- set up by the start (DistManInstallMain) and the wizard

	void setInstallerProductPropsInternal(InstallerProductProps ipp) {
		this.installerProductProps = ipp;
	}

	void setRemoteProductProps(Properties remote) {
		this.remoteProductProps = remote;
	}

	void setDSConnect(DSConnect dsc) {
		this.dsConnect = dsc;
	}

	void setInstallerClassLoader(InstallerClassLoader icl) {
		this.installerClassLoader = icl;
	}

	void setInstallImageWriter(InstallImageWriter iiw) {
		this.installImageWriter = iiw;
	}

	void setInstallImageReader(InstallImageReader iir) {
		this.installImageReader = iir;
	}

	void setTempFilesUtils(TempFilesUtils tfu) {
		this.tempFilesUtils = tfu;
	}

	void setInstallerPanelManager(InstallerPanelManager ipm) {
		this.installerPanelManager = ipm;
	}

	void setExternalJavaFileScanner(ExternalJavaFileScanner scanner) {
		this.externalJavaFileScanner = scanner;
	}

	void setUI(DMPanel panel, DMButton nextButton, DMButton prevButton, DMButton cancelButton,
			DMButton finishButton, DMLabel footerLabel, DMProgressBar progressBar) {
		this.panel = panel;
		this.nextButton = nextButton;
		this.prevButton = prevButton;
		this.cancelButton = cancelButton;
		this.finishButton = finishButton;
		this.footerLabel = footerLabel;
		this.progressBar = progressBar;
	}

	/** Tells the cancel listeners (arg "cancel" when Cancel is pressed, another value when the user goes on). */
	void fireCancel(Object arg) {
		// A snapshot, so listeners added or removed while firing do not upset the loop. A failing
		// listener is logged and the others are still told.
		Object[] listeners = cancelListeners.toArray();
		for (int i = 0; i < listeners.length; i++) {
			try {
				((InstallerExitListener) listeners[i]).installerExiting(arg);
			} catch (Throwable t) {
				DebugLog.printStackTrace(DebugLog.SEVERITY_ERROR, t, "IA> cancel listener failed");
			}
		}
	}

	/** Hands e to the generic update listeners of its type and to those of all types (""). */
	void fireGenericUpdate(GenericUpdateEvent e) {
		List<GenericUpdateListener> targets = new ArrayList<GenericUpdateListener>();
		// Listeners are gathered under the lock and called outside it, so a listener can add or
		// remove listeners while being called.
		synchronized (genericUpdateListeners) {
			Vector typed = (e.type == null) ? null : (Vector) genericUpdateListeners.get(e.type);
			if (typed != null) {
				targets.addAll(typed);
			}
			Vector all = (Vector) genericUpdateListeners.get("");
			// An event of type "" reaches the "" listeners once, not twice. An event of null type
			// reaches only them.
			if (all != null && !"".equals(e.type)) {
				targets.addAll(all);
			}
		}
		for (int i = 0; i < targets.size(); i++) {
			targets.get(i).actionPerformed(e);
		}
	}

	// ---- Features
	@Override
	public boolean isFeatureEnabled(Object feature) {
		if (feature == null) {
			return false;
		}
		// Checked first, so in a revert bulkJarsDownload stays off even when it was registered.
		if (isRevertInstall() && feature.equals("bulkJarsDownload")) {
			// a revert reads the installation's archive, not a server
			return false;
		}
		// Looked up by the string form. A feature that is false or unknown here is still on when
		// it was registered with setFeatureEnabled, and that check compares the object itself.
		Boolean on = FEATURES.get(String.valueOf(feature));
		if (on != null && on.booleanValue()) {
			return true;
		}
		return registeredFeatures.contains(feature);
	}

	@Override
	public void setFeatureEnabled(Object scope, Object feature) {
		if (feature != null) {
			registeredFeatures.add(feature);
		}
	}

	@Override
	public void clearFeatureEnabled(Object feature) {
		// A null feature clears every registration.
		if (feature == null) {
			registeredFeatures.clear();
		} else {
			registeredFeatures.remove(feature);
		}
	}

	// ---- Install modes (from the command line)
	@Override public boolean isInstaller() { return installer; }
	@Override public boolean isInteractiveInstall() { return !isSilentInstall(); }
	/** A silent run and a Docker image run are console runs too. */
	@Override public boolean isConsoleInstall() { return hasSwitch("console") || isSilentInstall() || isDockerCreateImage(); }
	/**
	 * -readScript together with -editScript reads the script in order to edit it, and that is not
	 * a silent run.
	 */
	@Override public boolean isSilentInstall() { return hasSwitch("readScript") && !isEditScriptInstall(); }
	/** A script is recorded (-writeScript FILE, also -editScript FILE: the panels assume it there). */
	@Override public boolean isScriptInstall() { return getRecordFilename() != null; }
	@Override public boolean isScriptedInstall(boolean flag) { return hasSwitch("readScript"); }
	/** The panels are walked and the script written, nothing is installed: -editScript, or a Docker image script (-dockerCreateImage without -readScript). */
	@Override public boolean isEditScriptInstall() { return hasSwitch("editScript") || (isDockerCreateImage() && !hasSwitch("readScript")); }
	@Override public boolean isWriteImageScriptInstall() { return hasSwitch("writeImageScript"); }
	@Override public boolean isImageWriterInstall() { return hasSwitch("writeImage"); }
	@Override public boolean getImageWriterInstall() { return isImageWriterInstall(); }
	@Override public boolean isImageReaderInstall() { return hasSwitch("readImage"); }
	@Override public boolean isFullImageInstall() { return isImageWriterInstall() && hasSwitch("fullImage"); }
	/** -dockerCreateImage NAME: the products of a Docker image (with -writeScript the script, with -readScript the install). */
	@Override public boolean isDockerCreateImage() { return hasSwitch("dockerCreateImage"); }
	/** -revert -installDir DIR: the archived build modules of DIR are put back (DistManInstallMain.startRevert). */
	@Override public boolean isRevertInstall() { return hasSwitch("revert"); }
	/** Whether this revert run launched the revert (made the archive the revert set), not went on with one that was stopped. */
	@Override public synchronized boolean isRevertLaunchInstall() { return isRevertInstall() && revertLaunch; }

	synchronized void setRevertLaunch(boolean launch) {
		this.revertLaunch = launch;
	}
	@Override public boolean isDummyInstall() { return hasSwitch("dummyInstall"); }
	/** Whether the uninstall removes everything, the installer's own product too (the uninstaller's product selection says it). */
	@Override public synchronized boolean isFullUninstall() { return fullUninstall; }
	/**
	 * A full uninstall (every product ticked, ComponentSelectWizardPanel says so) takes the
	 * installer's own products (UninstallType, not in the tree) along: in the uninstaller they are
	 * chosen too, so that the required-products check sees a full uninstall and the file removal
	 * deletes their files and props.
	 */
	@Override
	public synchronized void setFullUninstall(boolean full) throws IllegalAccessException {
		this.fullUninstall = full;
		// The flag is kept in every case; only the uninstaller with a product model changes
		// products.
		if (isInstaller() || installerProductProps == null) {
			return;
		}
		String[] local = installerProductProps.getLocalProducts();
		for (int i = 0; local != null && i < local.length; i++) {
			if (installerProductProps.productIsUninstallType(local[i])) {
				DebugLog.println("IA> full uninstall " + full + ": " + local[i] + (full ? " is" : " is not") + " uninstalled");
				// Also applied with false, so a later call with false disables these products
				// again.
				installerProductProps.setProductIsEnabled(local[i], full);
			}
		}
	}

	/** Whether this install goes into a directory that already holds installed products. */
	@Override
	public boolean isOverwriteInstall() {
		// The uninstaller never counts as overwriting.
		if (!isInstaller() || installerProductProps == null) {
			return false;
		}
		String[] local = installerProductProps.getLocalProducts();
		// Any installed product in the model makes it an overwrite; an empty directory does not.
		return local != null && local.length > 0;
	}
	/** Whether this run installs products (not the uninstaller, nor a run that only writes a script or an image). */
	@Override
	public boolean isInstalling() {
		// -readImage installs, so it counts here.
		return isInstaller() && !isEditScriptInstall() && !isImageWriterInstall() && !isWriteImageScriptInstall();
	}
	@Override public boolean isNoInstallDir() { return isImageWriterInstall() || isWriteImageScriptInstall(); }
	/** A provisioning install takes its products from a repository (-repoURL). */
	@Override public boolean isProvisioning() { return hasSwitch("repoURL"); }
	@Override public boolean is32BitInstall() { return hasSwitch("32BitInstall"); }
	@Override public boolean isScriptErrorExit() { return hasSwitch("scriptErrorExit"); }
	@Override
	public int getScriptErrorSeconds() {
		String s = switchValue("scriptErrorInteract");
		if (s == null) {
			return -1;
		}
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException nfe) {
			return 0;
		}
	}
	@Override public boolean getSkipDiskCheck() { return hasSwitch("skipDiskCheck"); }

	// ---- Command line, scripts
	@Override
	public String getCommandLineSwitch(String name) {
		return switchValue(name);
	}

	@Override
	public List getCommandLineMultiSwitch(String name) {
		List<String> values = switches.get(name);
		// A copy: the caller may change the list without changing the switches.
		return (values == null) ? null : new ArrayList<String>(values);
	}

	@Override public CommandLineArgs getCommandLineArgs() { return commandLineArgs; }

	/**
	 * The script this run records: -writeScript FILE, the script edited (-editScript FILE), or
	 * the script of an image (-writeImageScript FILE); null if none.
	 */
	@Override
	public String getRecordFilename() {
		// The first of -writeScript, -editScript and -writeImageScript found wins.
		if (hasSwitch("writeScript")) {
			return switchValue("writeScript");
		}
		if (hasSwitch("editScript")) {
			return switchValue("editScript");
		}
		if (hasSwitch("writeImageScript")) {
			return switchValue("writeImageScript");
		}
		return null;
	}

	@Override public SilentInstallManager getSilentInstallManager() { return silentInstallManager; }

	// ---- Directories and locations
	@Override
	public synchronized String getInstallDir() {
		return installDir;
	}

	@Override
	public synchronized void setInstallDir(String dir) throws IllegalAccessException {
		DebugLog.println("IA> install dir: " + dir);
		this.installDir = dir;
	}

	@Override
	public File getStandardLocation(String key) {
		if (key == null) {
			return null;
		}
		// A location set with setStandardLocation always wins over the defaults below.
		File set = (File) standardLocations.get(key);
		if (set != null) {
			return set;
		}
		String dir = getInstallDir();
		if (dir == null) {
			return null;
		}
		// Defaults under DIR/install: with DIR /opt/sag, historyFile is
		// /opt/sag/install/history/history.txt. Keys with no default, such as startMenuBatch, stay
		// null until set.
		File install = new File(dir, "install");
		if (key.equals("historyFile")) {
			return new File(new File(install, "history"), "history.txt");
		}
		if (key.equals("panelValuesProps")) {
			return new File(install, "panelValues.prop");
		}
		if (key.equals("jarsDir")) {
			return new File(install, "jars");
		}
		if (key.equals("cleanupBatchFile")) {
			return new File(install, "sagcleanup.bat");
		}
		return null;
	}

	@Override
	public File getStandardLocation(String key, String sub, String name) {
		File location = getStandardLocation(key);
		if (location == null) {
			return null;
		}
		if (sub != null) {
			location = new File(location, sub);
		}
		// A null sub or name is skipped: ("jarsDir", null, "x.jar") gives DIR/install/jars/x.jar.
		return (name == null) ? location : new File(location, name);
	}

	@Override
	public void setStandardLocation(String key, File file) throws IllegalAccessException {
		if (file == null) {
			// null removes the entry, since Hashtable holds no null values; the default applies
			// again.
			standardLocations.remove(key);
		} else {
			standardLocations.put(key, file);
		}
	}

	@Override public synchronized String getStartMenuFolder() { return startMenuFolder; }
	@Override public synchronized void setStartMenuFolder(String folder) throws IllegalAccessException { this.startMenuFolder = folder; }
	@Override public TempFilesUtils getTempFilesUtils() { return tempFilesUtils; }
	/** A file to delete when the uninstaller ends (it may be in use until then). */
	@Override
	public void registerDeleteFile(File file) {
		// Each file is kept once, compared with File.equals.
		if (file != null && !deleteFiles.contains(file)) {
			DebugLog.println("IA> delete at the end: " + file);
			deleteFiles.add(file);
		}
	}

	@Override public Vector getDeleteFiles() throws IllegalAccessException { return deleteFiles; }

	@Override
	public synchronized void setHostName(String hostName) {
		DebugLog.println("IA> host name: " + hostName);
		this.hostName = hostName;
	}

	/** the installation's Uninstall key (InstallDirWizardPanel.calcRegistryBaseKey, Windows) */
	private String installerRegistryKey = null;

	@Override
	public synchronized void setInstallerRegistryKey(String key) throws IllegalAccessException {
		DebugLog.println("IA> registry key: " + key);
		this.installerRegistryKey = key;
	}

	// ---- Install variables
	@Override
	public Object getInstallVar(String name) throws IllegalAccessException {
		return (name == null) ? null : installVars.get(name);
	}

	@Override
	public void setInstallVar(String name, Object value) throws IllegalAccessException {
		setInstallVar(name, value, 0);
	}

	/** flags 1: a secret (the sudo password), its value is never logged. */
	@Override
	public void setInstallVar(String name, Object value, int flags) throws IllegalAccessException {
		if (name == null) {
			return;
		}
		// Logged before the change. Flag bit 1 keeps the value out of the log.
		DebugLog.println("IA> install var " + name + " = " + (((flags & 1) != 0) ? "(secret)" : String.valueOf(value)));
		// null removes the variable, since Hashtable holds no null values.
		if (value == null) {
			installVars.remove(name);
		} else {
			installVars.put(name, value);
		}
	}

	private static String pkgVarName(Class refClass, String var) {
		// A class in the default package gives ".var". com.x.Foo with "dir" gives "com.x.dir", in
		// the same table as getInstallVar, so both see it.
		String pkg = (refClass.getPackage() != null) ? refClass.getPackage().getName() : "";
		return pkg + "." + var;
	}

	@Override
	public String getPkgInstallVar(Class refClass, String var) {
		Object v = installVars.get(pkgVarName(refClass, var));
		return (v == null) ? null : v.toString();
	}

	@Override
	public void setPkgInstallVar(Class refClass, String var, String val) {
		String name = pkgVarName(refClass, var);
		if (val == null) {
			installVars.remove(name);
		} else {
			installVars.put(name, val);
		}
	}

	// ---- Products, server, versions
	@Override public InstallerProductProps getInstallerProductProps() { return installerProductProps; }
	@Override public void setInstallerProductProps(InstallerProductProps ipp) throws IllegalAccessException { this.installerProductProps = ipp; }
	@Override public Properties getRemoteProductProps() { return remoteProductProps; }
	@Override public String getEncryptionLevel() { return encryptionLevel; }
	@Override public DSConnect getDSConnect() throws IllegalAccessException { return dsConnect; }
	@Override public InstallerClassLoader getInstallerClassLoader() { return installerClassLoader; }
	@Override public InstallerPanelManager getInstallerPanelManager() throws IllegalAccessException { return installerPanelManager; }

	@Override
	public synchronized String getInstallerVersion(boolean client) {
		return client ? clientVersion : serverVersion;
	}

	@Override
	public synchronized void setInstallerVersion(boolean client, String version) throws IllegalAccessException {
		if (client) {
			clientVersion = version;
		} else {
			serverVersion = version;
		}
	}

	/**
	 * The branding of the installer: the Installer-Branding attribute of the manifest of the
	 * installer's jar (the uninstall jar made from the contents list carries it on); null if
	 * the jar has none (or the installer does not run from a jar).
	 */
	@Override
	public String getInstallerBranding() {
		try {
			java.security.CodeSource cs = InstallerAccess.class.getProtectionDomain().getCodeSource();
			// The code source is a jar when the installer runs from one; a class directory is not
			// a file and gives null.
			File jar = (cs == null || cs.getLocation() == null) ? null : new File(cs.getLocation().toURI());
			if (jar == null || !jar.isFile()) {
				return null;
			}
			java.util.jar.JarFile jf = new java.util.jar.JarFile(jar);
			try {
				java.util.jar.Manifest mf = jf.getManifest();
				return (mf == null) ? null : mf.getMainAttributes().getValue("Installer-Branding");
			} finally {
				jf.close();
			}
		} catch (Exception e) {
			DebugLog.println("IA> no installer branding: " + e);
			return null;
		}
	}
	/** The updates chosen in this run: none, the installer offers no updates (always null). */
	@Override public IFixTree getFixTree() { return fixTree; }
	@Override
	public synchronized ChecksumTracker getChecksumTracker() {
		if (checksumTracker == null) {
			checksumTracker = new ChecksumTracker(this);
		}
		return checksumTracker;
	}

	@Override
	public synchronized ExternalJavaFileScanner getExternalJavaFileScanner() {
		if (externalJavaFileScanner == null) {
			externalJavaFileScanner = new ExternalJavaFileScanner();
		}
		return externalJavaFileScanner;
	}

	@Override public DownloadStats getDownloadStats() { return downloadStats; }

	/** The statistic of the build module downloads of this run (the copy panel makes it). */
	@Override
	public synchronized void setDownloadStatistic(DownloadStatistic statistic) {
		DebugLog.println("IA> " + statistic);
		this.downloadStatistic = statistic;
	}

	synchronized DownloadStatistic getDownloadStatistic() {
		return downloadStatistic;
	}

	/** The save rules of the products being copied (the copy panel hands them over). */
	@Override
	public synchronized void setFileSaveManager(IFileSaveManager fileSaveManager) throws IllegalAccessException {
		this.fileSaveManager = fileSaveManager;
	}

	synchronized IFileSaveManager getFileSaveManager() {
		return fileSaveManager;
	}

	// ---- Images
	/** The image being written (-writeImage FILE), null otherwise. */
	@Override public InstallImageWriter getInstallImageWriter() { return installImageWriter; }
	/** The image installed from (-readImage FILE), null otherwise. */
	@Override public InstallImageReader getInstallImageReader() { return installImageReader; }
	/**
	 * The platform of the image being written: this machine's (the product model keeps the
	 * components of this platform); null when no image is written.
	 */
	@Override
	public String getImagePlatform() {
		// Images are written only for this machine's platform.
		return isImageWriterInstall() ? DistManUtils.pkgString() : null;
	}

	/** Always true: an image is written for the platform it is written on. */
	@Override
	public boolean isDefaultImagePlatform() {
		return true;
	}

	// ---- JVM (the Java that the products use, per version key such as 1.8, 1.8_64, 32, 64;
	// JVMSetupUtils fills it in from the JDK products when the product selection is left)
	@Override
	public Vector getJVMVersionKeys() {
		synchronized (jvmDirs) {
			// Only keys with a JVM directory are listed; a key set only through the bin dir,
			// executable or version setters is not.
			Vector keys = new Vector(jvmDirs.keySet());
			DebugLog.println("IA> JVM keys " + keys + ", default " + defaultJVMVersion);
			return keys;
		}
	}

	@Override public synchronized String getDefaultJVMVersion() { return defaultJVMVersion; }
	@Override public synchronized void setDefaultJVMVersion(String key) throws IllegalAccessException { defaultJVMVersion = key; }

	/**
	 * A null key means the default version; with no default too, every lookup gives null.
	 */
	private String jvmKey(String key) {
		return (key != null) ? key : getDefaultJVMVersion();
	}

	/** raw true: as it was set (relative to the install directory); false: the absolute path. */
	@Override
	public String getInstallJVMDir(String key, boolean raw) {
		String dir = jvmValue(jvmDirs, key);
		return raw ? dir : absolute(dir);
	}

	@Override public void setInstallJVMDir(String key, String path) throws IllegalAccessException { jvmPut(jvmDirs, key, path); }

	@Override
	public String getInstallJVMBinDir(String key, boolean raw) {
		String dir = jvmValue(jvmBinDirs, key);
		return raw ? dir : absolute(dir);
	}

	@Override public void setInstallJVMBinDir(String key, String path) throws IllegalAccessException { jvmPut(jvmBinDirs, key, path); }

	/**
	 * raw true: the executable's name as it was set; false: the path of the java executable to
	 * run, the installer's own Java when no JVM of the products is known.
	 */
	@Override
	public String getInstallJVMBin(String key, boolean raw) {
		String exe = jvmValue(jvmBins, key);
		if (raw) {
			return exe;
		}
		String binDir = getInstallJVMBinDir(key, false);
		// Without a JVM of the products, this is the Java running the installer:
		// java.home/bin/java, or java.exe on Windows.
		if (exe == null || binDir == null) {
			return System.getProperty("java.home") + File.separator + "bin" + File.separator
				+ (DistManUtils.isAnyWindows() ? "java.exe" : "java");
		}
		if (new File(exe).isAbsolute()) {
			// an alternative Java (-jdkHome) is set with its full path
			return exe;
		}
		// A relative executable name is joined to the absolute bin dir.
		return new File(binDir, exe).getPath();
	}

	@Override public String getInstallJVMBin(boolean raw) { return getInstallJVMBin(null, raw); }
	@Override public void setInstallJVMBin(String key, String exe) throws IllegalAccessException { jvmPut(jvmBins, key, exe); }
	@Override public void setInstallJVMVer(String key, String version) throws IllegalAccessException { jvmPut(jvmVersions, key, version); }

	/** Whether the JVM of key keeps its executables in jre/bin: the layout of Java 8 and earlier. */
	@Override
	public boolean hasJre(String key) {
		// The version set for the key is used, else the key itself. "1.8_64" is cut to "1.8" at
		// the '_' and compared with "9".
		String version = jvmValue(jvmVersions, key);
		if (version == null) {
			version = jvmKey(key);
		}
		if (version == null) {
			return false;
		}
		int underscore = version.indexOf('_');
		if (underscore != -1) {
			version = version.substring(0, underscore);
		}
		return DistManUtils.compareVersions(version, "9") < 0;
	}

	private String jvmValue(Hashtable table, String key) {
		String k = jvmKey(key);
		return (k == null) ? null : (String) table.get(k);
	}

	private static void jvmPut(Hashtable table, String key, String value) {
		// A null key is ignored, since Hashtable takes no null keys; a null value removes the
		// entry.
		if (key == null) {
			return;
		}
		if (value == null) {
			table.remove(key);
		} else {
			table.put(key, value);
		}
	}

	private String absolute(String path) {
		if (path == null) {
			return null;
		}
		File f = new File(path);
		// A relative path is taken under the install dir; without an install dir it is returned as
		// it is.
		if (f.isAbsolute() || getInstallDir() == null) {
			return path;
		}
		return new File(getInstallDir(), path).getPath();
	}

	// ---- Locale, resources
	@Override
	public ResourceBundle getResourceBundle() {
		return getResourceBundle(getLocale());
	}

	/** The installer's bundle; language pack jars in the class loader may bring its translations. */
	@Override
	public ResourceBundle getResourceBundle(Locale locale) {
		Locale l = (locale == null) ? Locale.getDefault() : locale;
		ClassLoader loader = (installerClassLoader != null) ? installerClassLoader : InstallerAccess.class.getClassLoader();
		try {
			return ResourceBundle.getBundle(RESOURCE_BUNDLE, l, loader);
		} catch (MissingResourceException mre) {
			return ResourceBundle.getBundle(RESOURCE_BUNDLE, l, InstallerAccess.class.getClassLoader());
		}
	}

	/** The locale chosen with -locale, else the JVM's. */
	@Override public Locale getLocale() { return (locale != null) ? locale : Locale.getDefault(); }
	@Override public boolean isNonDefaultLocale() { return locale != null; }

	// ---- GUI
	@Override public DMPanel getPanel() { return panel; }
	@Override public DMButton getNextButton() { return nextButton; }
	@Override public DMButton getPrevButton() { return prevButton; }
	@Override public DMButton getCancelButton() { return cancelButton; }
	@Override public DMButton getFinishButton() { return finishButton; }

	/** A small button showing a turning arc while it is on screen (a busy sign). */
	@Override
	public DMButton makeSpinnerButton() {
		final SpinnerIcon icon = new SpinnerIcon();
		final DMButton button = new DMButton(icon);
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);
		button.setFocusable(false);
		// Ticks every 100 ms and turns 30 degrees each time, so a full turn takes 1.2 s.
		final Timer timer = new Timer(100, null);
		timer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Not shown: nothing is painted. With no parent as well, the timer stops and is
				// not started again.
				if (!button.isShowing()) {
					if (button.getParent() == null) {
						timer.stop();
					}
					return;
				}
				icon.step();
				button.repaint();
			}
		});
		timer.start();
		return button;
	}

	private static class SpinnerIcon implements Icon {
		private int angle = 0;

		void step() {
			angle = (angle + 30) % 360;
		}

		public int getIconWidth() {
			return 20;
		}

		public int getIconHeight() {
			return 20;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			// Paints on a copy of g, disposed at the end, so the hints and the stroke do not reach
			// the caller's Graphics.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setStroke(new BasicStroke(3f));
			g2.setColor(new Color(0xD0D0D0));
			g2.drawOval(x + 2, y + 2, 16, 16);
			g2.setColor(new Color(0x3060C0));
			// Java arcs run counterclockwise for positive angles, so the start at -angle moves the
			// 90 degree arc clockwise as angle grows.
			g2.drawArc(x + 2, y + 2, 16, 16, -angle, 90);
			g2.dispose();
		}
	}

	@Override public DMLabel getFooterLabel() { return footerLabel; }
	@Override public DMProgressBar getProgressBar() { return progressBar; }
	@Override public ConsoleProgressBar getConsoleProgressBar() { return consoleProgressBar; }
	@Override public ProgressUpdater getProgressUpdater() { return progressUpdater; }

	// ---- Errors
	@Override
	public void registerError(InstallerError error) {
		if (error == null) {
			return;
		}
		DebugLog.println("IA> registered: " + error);
		installerErrors.add(error);
	}

	@Override public Vector getInstallerErrors() { return installerErrors; }

	// ---- Logs
	@Override public File getDebugLogFile() { return DebugLog.getDebugLogFile(); }

	@Override
	public synchronized void setDebugLogFile(File file) throws IllegalAccessException {
		// With a writer handed over, the log keeps going through that writer; file only records
		// where it writes.
		if (debugLogWriter != null) {
			// the log goes through the writer handed over: file is where it writes
			DebugLog.setDebugLogWriter(debugLogWriter, file);
		} else {
			DebugLog.setDebugLogFile(file);
		}
	}

	@Override public synchronized FileWriter getDebugLogFileWriter() { return debugLogWriter; }

	/**
	 * The log goes on in writer; what the log file so far (in the temp directory) holds is
	 * copied into it first.
	 */
	@Override
	public synchronized void setDebugLogFileWriter(FileWriter writer) throws IllegalAccessException {
		// A null writer skips the copy and only drops the writer.
		if (writer != null) {
			File old = DebugLog.getDebugLogFile();
			DebugLog.updateLogs();
			if (old != null && old.isFile()) {
				Reader r = null;
				try {
					r = new InputStreamReader(new FileInputStream(old), "UTF-8");
					char[] buf = new char[8192];
					int n;
					while ((n = r.read(buf)) > 0) {
						writer.write(buf, 0, n);
					}
					writer.flush();
					r.close();
					// Set to null after closing so the finally block does not close it again; a
					// failed copy is closed there.
					r = null;
					// Only the start's own log in the temp directory is deleted; a log elsewhere
					// stays after being copied.
					if (isTempLog(old)) {
						// the log the start opened in the temp directory: it goes on in writer
						old.delete();
					}
				} catch (IOException ioe) {
					DebugLog.println("IA> cannot copy the log " + old + ": " + ioe);
				} finally {
					if (r != null) {
						try {
							r.close();
						} catch (IOException ioe) {
						}
					}
				}
			}
		}
		debugLogWriter = writer;
		DebugLog.setDebugLogWriter(writer, null);
	}

	/** Whether f is the log that the start opened in the temp directory (installLog*.txt). */
	private static boolean isTempLog(File f) {
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		// Both the name and the directory must match; the parent is compared as an absolute file.
		return f.getName().startsWith("installLog") && f.getAbsoluteFile().getParentFile() != null
			&& f.getAbsoluteFile().getParentFile().equals(tmp.getAbsoluteFile());
	}

	/** The log files of this run (to show on the Finished panel): the installer's log. */
	@Override
	public File[] getDebugLogFiles() {
		File f = DebugLog.getDebugLogFile();
		return (f == null) ? new File[0] : new File[] { f };
	}

	// ---- Listeners
	@Override
	public void addExitListener(InstallerExitListener listener) {
		Cleanup.addExitListener(listener);
	}

	@Override
	public void addCancelListener(InstallerExitListener listener) {
		// A listener is added once; fireCancel calls them in the order added.
		if (listener != null && !cancelListeners.contains(listener)) {
			cancelListeners.add(listener);
		}
	}

	@Override
	public void addGenericUpdateListener(String type, GenericUpdateListener listener) {
		if (listener == null) {
			return;
		}
		// A null type registers for all types; fireGenericUpdate finds those under "".
		String t = (type == null) ? "" : type;
		synchronized (genericUpdateListeners) {
			Vector v = (Vector) genericUpdateListeners.get(t);
			if (v == null) {
				v = new Vector();
				genericUpdateListeners.put(t, v);
			}
			if (!v.contains(listener)) {
				v.add(listener);
			}
		}
	}

	@Override
	public void removeGenericUpdateListener(String type, GenericUpdateListener listener) {
		String t = (type == null) ? "" : type;
		synchronized (genericUpdateListeners) {
			Vector v = (Vector) genericUpdateListeners.get(t);
			if (v != null) {
				v.remove(listener);
			}
		}
	}

	// ---- Helpers (initialised with the native helper library, NativeHelperLibrary)
	@Override
	public IFileHelper createFileHelper(File file) {
		FileHelper fh = new FileHelper(file);
		fh.init(NativeHelperLibrary.path());
		return fh;
	}

	@Override
	public IRegistryHelper createRegistryHelper() {
		IRegistryHelper rh = new RegistryHelper();
		rh.init(NativeHelperLibrary.path());
		// The wrapper is used only when the server enabled it.
		if (FeatureEnabledChecker.isServerFeatureEnabled("registryHelperWrapper")) {
			rh = new RegistryHelperWrapper(rh);
		}
		return rh;
	}

	@Override
	public IWindowsHelper createWindowsHelper() {
		IWindowsHelper wh = new WindowsHelper();
		wh.init(NativeHelperLibrary.path());
		return wh;
	}

	@Override
	public IStartMenuHelper createStartMenuHelper() {
		IStartMenuHelper smh = new StartMenuHelper();
		smh.init(NativeHelperLibrary.path());
		if (FeatureEnabledChecker.isServerFeatureEnabled("startMenuHelperWrapper")) {
			smh = new StartMenuHelperWrapper(smh, this);
			// The same listener object is added each time a wrapped helper is made.
			addExitListener(startMenuBatchReplay);
		}
		return smh;
	}

	/** At the end of the run, the Start menu writes that StartMenuHelperWrapper recorded are done. */
	private final InstallerExitListener startMenuBatchReplay = new InstallerExitListener() {
		public void installerExiting(Object arg) {
			replayStartMenuBatch();
		}
	};

	/**
	 * A batch with entries (batchCount) is replayed by this Java and jar with -startMenuBatch FILE,
	 * started through the runasadmin program that the wrapper named (as administrator); the run
	 * waits for it.
	 */
	private void replayStartMenuBatch() {
		File batch = getStandardLocation("startMenuBatch");
		if (batch == null || !batch.isFile()) {
			return;
		}
		Properties entries = new Properties();
		try (FileInputStream in = new FileInputStream(batch)) {
			entries.load(in);
		} catch (IOException e) {
			DebugLog.println("IA> cannot read the Start menu batch " + batch + ": " + e);
		}
		// There is nothing to replay without a batch file or without batchCount. A batch that
		// cannot be read counts as empty.
		if (entries.getProperty("batchCount") == null) {
			return;
		}
		try {
			File runAsAdmin = getStandardLocation(is32BitInstall() ? "runasadmin32" : "runasadmin64");
			File jar = new File(InstallerAccess.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			// The main class of this run, installer or uninstaller, replays the batch.
			String main = (isInstaller() ? DistManInstallMain.class : DistManUninstallMain.class).getName();
			DebugLog.println("IA> replay of the Start menu batch " + batch);
			DistManUtils.executeCommand(new String[] { runAsAdmin.getPath(),
				new File(System.getProperty("java.home"), "bin" + File.separator + "java").getPath(), "-cp",
				jar.getPath(), main, "-startMenuBatch", batch.getPath() }, null, true);
		} catch (java.net.URISyntaxException e) {
			DebugLog.println("IA> no jar to replay the Start menu batch: " + e);
		}
	}

	@Override
	public synchronized StartMenuHelperFactory getStartMenuHelperFactory() {
		if (startMenuHelperFactory == null) {
			startMenuHelperFactory = new StartMenuHelperFactory(this);
		}
		return startMenuHelperFactory;
	}

	@Override
	public IStartMenuPropertiesHelper createStartMenuPropertiesHelper() {
		StartMenuPropertiesHelper smph = new StartMenuPropertiesHelper();
		smph.setInstallerAccess(this);
		return smph;
	}

	// ---- Windows shortcuts, persistence
	/** the shortcuts registered for this run, and parallel to them the node names of the products owning each */
	private final List<WindowsShortcut> windowsShortcuts = new ArrayList<WindowsShortcut>();
	/**
	 * Kept index by index with windowsShortcuts: entry i holds the products of shortcut i.
	 */
	private final List<String[]> windowsShortcutProducts = new ArrayList<String[]>();
	private InstallerPersist installerPersist = null;

	/**
	 * Copies, so callers cannot change the registration lists.
	 */
	@Override public synchronized List<WindowsShortcut> getRegisteredWindowsShortcuts() { return new ArrayList<WindowsShortcut>(windowsShortcuts); }
	@Override public synchronized List<String[]> getRegisteredWindowsShortcutProducts() { return new ArrayList<String[]>(windowsShortcutProducts); }

	@Override
	public synchronized InstallerPersist getInstallerPersist() {
		if (installerPersist == null) {
			installerPersist = new InstallerPersist(this);
		}
		return installerPersist;
	}

	// ---- Managers
	@Override public synchronized ISAGEnvironmentManager getSAGEnvironmentManager() { return sagEnvironmentManager; }
	@Override public synchronized void setSAGEnvironmentManager(ISAGEnvironmentManager manager) throws IllegalAccessException { this.sagEnvironmentManager = manager; }
	/** The sudo actions of this run; null unless the sudo password panel made one (then the sudo panels skip). */
	@Override public synchronized ISudoActionsManager getSudoActionsManager() { return sudoActionsManager; }
	@Override public synchronized void setSudoActionsManager(ISudoActionsManager manager) throws IllegalAccessException { this.sudoActionsManager = manager; }
}
