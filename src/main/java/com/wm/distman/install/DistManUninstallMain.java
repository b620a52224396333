package com.wm.distman.install;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The uninstaller: reads the products installed in an install directory and walks the
 * installer panels on their uninstall side, in a Swing window or (-console) on the console.
 * The install writes it as DIR/install/jars/DistMan.jar and DIR/bin/uninstall.
 * <pre>
 * java -jar DIR/install/jars/DistMan.jar -installDir DIR [-console]
 *     [-readScript FILE | -writeScript FILE | -editScript FILE]
 * </pre>
 * Local products are read from DIR/install/products, their jars from DIR/install/jars; the log
 * goes to DIR/install/logs/uninstallLog.txt.
 */
public class DistManUninstallMain {

	public static void main(String[] args) {
		Map<String, List<String>> switches = DistManInstallMain.parseSwitches(args);
		if (switches.containsKey("startMenuBatch")) {
			System.exit(DistManInstallMain.replayStartMenuBatch(switches, false));
		}

		List<String> dirValues = switches.get("installDir");
		if (dirValues == null || dirValues.isEmpty()) {
			usage();
			System.exit(1);
		}
		File dir = new File(dirValues.get(0)).getAbsoluteFile();
		try {
			dir = dir.getCanonicalFile();
		} catch (IOException ioe) {
			// keep the absolute path
		}
		String scriptError = DistManInstallMain.checkScriptSwitches(switches);
		if (scriptError != null) {
			System.err.println(scriptError);
			usage();
			System.exit(1);
		}
		// a script read runs silently, in the console
		boolean console = switches.containsKey("console")
			|| (switches.containsKey("readScript") && !switches.containsKey("editScript"));
		if (!console && GraphicsEnvironment.isHeadless()) {
			System.err.println("There is no display for the uninstaller's window; use -console.");
			System.exit(1);
		}

		DebugLog.setDebugLevel(DebugLog.SEVERITY_ERROR);
		File installSub = new File(dir, "install");
		if (installSub.isDirectory()) {
			DebugLog.setDebugLogFile(new File(installSub, "logs" + File.separator + "uninstallLog.txt"));
		}
		DebugLog.println("DMUM> uninstaller starts, switches " + switches);

		InstallerAccess ia = new InstallerAccess(switches, false);
		if (!DistManInstallMain.readScripts(ia, switches)) {
			System.exit(1);
		}
		DistManGUIUtils.setConsoleMode(console);
		DistManGUIUtils.setDefaultTitle(DistManUtils.msg(ia.getResourceBundle(), "CustomInstall.uninstallMainTitle"));
		InstallerProductProps.setInstallerAccess(ia);

		try {
			ia.setInstallDir(dir.getPath());
			ia.setTempFilesUtils(new TempFilesUtils());
			InstallerClassLoader icl = new InstallerClassLoader();
			ia.setInstallerClassLoader(icl);

			InstallerProductProps ipp = new InstallerProductProps();
			ia.setInstallerProductPropsInternal(ipp);
			ipp.populateLocalInstallerProductProps(dir.getPath());
			if (ipp.getLocalProducts() == null) {
				// no installation here: what InstallDirWizardPanel.uninstallInit says when it
				// cannot find the registration of the installation (Windows registry)
				DebugLog.println("DMUM> no installed products in " + dir);
				DistManGUIUtils.displayError(DistManUtils.msg(ia.getResourceBundle(), "InstallDirWizardPanel.cannotFindRegistryKeys"));
				Cleanup.exit(1);
				return;
			}

			loadResourceJars(ia, ipp, icl, dir);
			ia.addExitListener(new DeleteFilesListener(ia));

			InstallerPanelManager ipm = new InstallerPanelManager(ia);
			ipm.addCorePanels();
			ia.setInstallerPanelManager(ipm);

			new InstallerWizard(ia, ipm).run();
		} catch (Throwable t) {
			DebugLog.printStackTrace(DebugLog.SEVERITY_DEBUG, t, "DMUM> the uninstaller cannot start");
			System.err.println("The uninstaller cannot start: " + t);
			Cleanup.exit(1);
		}
	}

	/**
	 * The resource (message) jars of the installed products go into the class loader before the
	 * first panel: the product names, groups and descriptions in the tree are keys of their bundles.
	 */
	private static void loadResourceJars(InstallerAccess ia, InstallerProductProps ipp, InstallerClassLoader icl, File dir) {
		String[] jars = ipp.getResourceJars(ia.getEncryptionLevel(), false);
		File jarDir = new File(dir, "install" + File.separator + "jars");
		for (int i = 0; jars != null && i < jars.length; i++) {
			String node = ipp.getNodeName(jars[i]);
			File file = new File(jarDir, node + ".jar");
			try {
				icl.addJar2(file, node, 0, true);
				DebugLog.println("DMUM> resource jar " + file + " loaded");
			} catch (IOException ioe) {
				DebugLog.println(DebugLog.SEVERITY_WARNING, "DMUM> cannot load the resource jar " + file + ": " + ioe.getMessage());
			}
		}
	}

	private static void usage() {
		System.err.println("Usage: java -jar DIR/install/jars/DistMan.jar -installDir DIR [-console]");
		System.err.println("  -installDir DIR         the installation whose products are uninstalled");
		System.err.println("  -console                text mode instead of the window");
		System.err.println("  -writeScript FILE       uninstall and record the products chosen in FILE");
		System.err.println("  -readScript FILE        uninstall the products FILE names, silently (no window, no question)");
		System.err.println("  -editScript FILE        choose the products and write FILE, uninstall nothing");
	}

	/**
	 * Deletes the files registered with registerDeleteFile when the uninstaller ends (the
	 * uninstaller's class loader has read them). On Windows the cleanup batch file that
	 * WindowsCleanup writes deletes them once the uninstaller's process is gone.
	 */
	private static class DeleteFilesListener implements InstallerExitListener {

		private final InstallerAccess ia;

		DeleteFilesListener(InstallerAccess ia) {
			this.ia = ia;
		}

		public void installerExiting(Object arg) {
			if (DistManUtils.isAnyWindows()) {
				return;
			}
			Vector files;
			try {
				files = ia.getDeleteFiles();
			} catch (IllegalAccessException iae) {
				return;
			}
			for (int i = 0; i < files.size(); i++) {
				File f = (File) files.elementAt(i);
				if (f.exists() && !f.delete()) {
					DebugLog.println(DebugLog.SEVERITY_WARNING, "DMUM> cannot delete " + f);
				} else {
					DebugLog.println("DMUM> deleted " + f);
				}
			}
		}
	}
}
