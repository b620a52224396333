package com.wm.distman.install;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.wm.distman.custominstall.ArchiveHelper;

/**
 * The installer: connects to the distribution server, reads its product catalogue and walks
 * the installer panels, in a Swing window or (-console) on the console.
 * <pre>
 * java -jar distman.jar -serverURL http://host:port/cgi-bin/sandbox.cgi [-console] [switches]
 * java -jar distman.jar -serverURL URL -readScript FILE
 * java -jar distman.jar -javaProperties FILE
 * </pre>
 * Switches are "-name" followed by its values up to the next switch; a switch without
 * values is a flag (its value is "true").
 */
public class DistManInstallMain {

	public static void main(String[] args) {
		Map<String, List<String>> switches = parseSwitches(args);

		if (switches.containsKey("javaProperties")) {
			System.exit(writeJavaProperties(first(switches, "javaProperties")));
		}
		if (switches.containsKey("startMenuBatch")) {
			System.exit(replayStartMenuBatch(switches, true));
		}

		String serverURL = first(switches, "serverURL");
		String readImage = first(switches, "readImage");
		String writeImage = first(switches, "writeImage");
		boolean revert = switches.containsKey("revert");
		if ((serverURL == null || serverURL.equals("true")) && readImage == null && !revert) {
			usage();
			System.exit(1);
		}
		if ("true".equals(readImage) || "true".equals(writeImage)) {
			System.err.println("-readImage and -writeImage need a file name");
			System.exit(1);
		}
		if (readImage != null && writeImage != null) {
			System.err.println("-readImage and -writeImage cannot be used together");
			System.exit(1);
		}
		if (switches.containsKey("fullImage") && writeImage == null) {
			System.err.println("-fullImage needs -writeImage");
			System.exit(1);
		}
		String scriptError = checkScriptSwitches(switches);
		if (scriptError != null) {
			System.err.println(scriptError);
			usage();
			System.exit(1);
		}
		// a script read runs silently, and a Docker image run too, in the console
		boolean console = switches.containsKey("console")
			|| (switches.containsKey("readScript") && !switches.containsKey("editScript"))
			|| switches.containsKey("dockerCreateImage");
		if (!console && GraphicsEnvironment.isHeadless()) {
			System.err.println("There is no display for the installer's window; use -console.");
			System.exit(1);
		}

		setUpLog(switches);
		DebugLog.println("DMIM> installer starts, switches " + switches);

		InstallerAccess ia = new InstallerAccess(switches, true);
		if (!readScripts(ia, switches)) {
			System.exit(1);
		}
		DistManGUIUtils.setConsoleMode(console);
		DistManGUIUtils.setDefaultTitle(DistManUtils.msg(ia.getResourceBundle(), "CustomInstall.installMainTitle"));
		InstallerProductProps.setInstallerAccess(ia);

		try {
			TempFilesUtils tfu = new TempFilesUtils();
			ia.setTempFilesUtils(tfu);
			InstallerClassLoader icl = new InstallerClassLoader();
			ia.setInstallerClassLoader(icl);

			if (revert) {
				if (!startRevert(ia, first(switches, "installDir"), icl)) {
					Cleanup.exit(1);
					return;
				}
				InstallerPanelManager ipm = new InstallerPanelManager(ia);
				ipm.addCorePanels();
				ia.setInstallerPanelManager(ipm);
				new InstallerWizard(ia, ipm).run();
				return;
			}

			DSConnect dsc;
			if (readImage != null) {
				File image = new File(readImage).getAbsoluteFile();
				InstallImageReader iir;
				try {
					iir = new InstallImageReader(image);
				} catch (IOException ioe) {
					DebugLog.printStackTrace(DebugLog.SEVERITY_DEBUG, ioe, "DMIM> cannot open the image");
					System.err.println(DistManUtils.msg(ia.getResourceBundle(), "DLJarsProgressPanel.IOExceptionImage",
						image.getPath(), ioe.getMessage()));
					Cleanup.exit(1);
					return;
				}
				ia.setInstallImageReader(iir);
				dsc = new DSConnect(iir);
			} else {
				dsc = new DSConnect(serverURL);
			}
			if (writeImage != null) {
				InstallImageWriter iiw = new InstallImageWriter(new File(writeImage));
				ia.setInstallImageWriter(iiw);
				dsc.setInstallImageWriter(iiw);
				// nothing is installed: the panels that still name an install dir get an empty
				// folder of the temp dir (the install dir panel is skipped)
				File noInstallDir = tfu.nameFile("imageInstallDir");
				noInstallDir.mkdirs();
				ia.setInstallDir(noInstallDir.getAbsolutePath());
			}
			ia.setDSConnect(dsc);
			Properties catalogue;
			try {
				catalogue = dsc.readCatalogue();
			} catch (IOException ioe) {
				DebugLog.printStackTrace(DebugLog.SEVERITY_DEBUG, ioe, "DMIM> cannot read the catalogue");
				System.err.println("Cannot read the product catalogue from " + (readImage != null ? readImage : serverURL) + ": " + ioe.getMessage());
				Cleanup.exit(1);
				return;
			}
			ia.setRemoteProductProps(catalogue);
			InstallerProductProps ipp = new InstallerProductProps();
			ia.setInstallerProductPropsInternal(ipp);
			ipp.initInstallerProductProps(catalogue, false);

			setCoreInstallVars(ia, ipp);
			loadResourceJars(ia, ipp, dsc, tfu, icl);

			InstallerPanelManager ipm = new InstallerPanelManager(ia);
			ipm.addCorePanels();
			ia.setInstallerPanelManager(ipm);

			new InstallerWizard(ia, ipm).run();
		} catch (Throwable t) {
			DebugLog.printStackTrace(DebugLog.SEVERITY_DEBUG, t, "DMIM> the installer cannot start");
			System.err.println("The installer cannot start: " + t);
			Cleanup.exit(1);
		}
	}

	/**
	 * -revert -installDir DIR: the source is the archive of the installation in DIR, which
	 * ArchiveHelper.startRevert makes the revert set (install/revert; the service packs on the
	 * archived products are taken out). Its products are the catalogue, all of them chosen (the
	 * selection panels are skipped in a revert); their message jars are those in DIR/install/jars.
	 */
	private static boolean startRevert(InstallerAccess ia, String dir, InstallerClassLoader icl) throws IllegalAccessException {
		if (dir == null || dir.equals("true") || !new File(dir, "install" + File.separator + "products").isDirectory()) {
			System.err.println("-revert needs -installDir DIR, the directory of an installation");
			return false;
		}
		File installDir = new File(dir).getAbsoluteFile();
		ia.setInstallDir(installDir.getPath());
		InstallerProductProps ipp = new InstallerProductProps();
		ia.setInstallerProductPropsInternal(ipp);
		ipp.initInstallerProductProps((Properties) null, true);
		Properties catalogue;
		try {
			ArchiveHelper ah = new ArchiveHelper(ia);
			ia.setRevertLaunch(ah.startRevert());
			catalogue = ah.revertProductProps();
		} catch (IOException ioe) {
			DebugLog.printStackTrace(DebugLog.SEVERITY_DEBUG, ioe, "DMIM> cannot revert");
			System.err.println("Cannot revert the installation in " + installDir + ": " + ioe.getMessage());
			return false;
		}
		ia.setRemoteProductProps(catalogue);
		ipp.initInstallerProductProps(catalogue, true);
		String[] products = ipp.getRemoteProducts();
		for (int i = 0; products != null && i < products.length; i++) {
			ipp.setProductIsEnabled(products[i], true);
		}
		File revertDir = new File(installDir, "install" + File.separator + "revert");
		DSConnect dsc = new DSConnect(revertDir.toURI().toString());
		dsc.setRevertDir(new File(revertDir, "bms"));
		ia.setDSConnect(dsc);
		for (int side = 0; side < 2; side++) {
			String[] jars = ipp.getResourceJars(ia.getEncryptionLevel(), side == 0);
			for (int i = 0; jars != null && i < jars.length; i++) {
				String node = ipp.getNodeName(jars[i]);
				File jar = new File(installDir, "install" + File.separator + "jars" + File.separator + node + ".jar");
				try {
					icl.addCatalogueJar(jar, node);
				} catch (IOException ioe) {
					DebugLog.println(DebugLog.SEVERITY_WARNING, "DMIM> cannot load the resource jar " + jar + ": " + ioe.getMessage());
				}
			}
		}
		DebugLog.println("DMIM> revert of " + installDir + ": " + (products == null ? 0 : products.length) + " products");
		return true;
	}

	/**
	 * The product with the flag UninstallType is the installer's own (its client jar is the
	 * installer); its path names the suite and the version of the installation
	 * (&lt;suite&gt;/&lt;version&gt;/...), which InstallDirWizardPanel compares with those of an
	 * existing installation.
	 */
	private static void setCoreInstallVars(InstallerAccess ia, InstallerProductProps ipp) throws IllegalAccessException {
		String[] products = ipp.getRemoteProducts();
		String core = null;
		for (int i = 0; products != null && i < products.length; i++) {
			if (ipp.productIsUninstallType(products[i])) {
				core = products[i];
				break;
			}
		}
		if (core == null) {
			DebugLog.println(DebugLog.SEVERITY_WARNING, "DMIM> the catalogue has no product of type UninstallType");
			return;
		}
		DebugLog.println("DMIM> the installer's product: " + core);
		ia.setInstallVar("com/wm/distman/install/UninstallComponent", core);
		// always installed with the products: the tree does not show it, and a recorded script
		// does not name it (the products' dependency check on replay needs it chosen)
		ipp.setProductIsEnabled(core, true);
		String[] parts = core.split("/");
		if (parts.length >= 2) {
			ia.setInstallVar("distman/install/suite", parts[0]);
			ia.setInstallVar("distman/install/version", parts[1]);
		}
	}

	/**
	 * The resource (message) jars of the catalogue's products go into the class loader before
	 * the first panel: the product names, groups and descriptions are keys of their bundles.
	 * A jar that cannot be had is logged; its texts then show as keys.
	 */
	private static void loadResourceJars(InstallerAccess ia, InstallerProductProps ipp, DSConnect dsc,
			TempFilesUtils tfu, InstallerClassLoader icl) {
		String[] jars = ipp.getResourceJars(ia.getEncryptionLevel(), true);
		byte[] buf = new byte[16384];
		for (int i = 0; jars != null && i < jars.length; i++) {
			String node = ipp.getNodeName(jars[i]);
			OutputStream out = null;
			try {
				File file = tfu.createTempFile(node, ".jar");
				dsc.setCurrentItemSize(ipp.getProp(jars[i], "size"));
				dsc.openFileStream(jars[i] + ".jar");
				out = new FileOutputStream(file);
				int n;
				while ((n = dsc.readFileStream(buf, 0, buf.length)) != -1) {
					out.write(buf, 0, n);
				}
				out.close();
				out = null;
				String expected = ipp.getProp(jars[i], "sha256");
				String actual = dsc.getSHA256Checksum();
				if (expected != null && actual != null && !expected.equalsIgnoreCase(actual)) {
					throw new IOException("checksum mismatch (" + actual + ", expected " + expected + ")");
				}
				icl.addCatalogueJar(file, node);
				DebugLog.println("DMIM> resource jar " + jars[i] + " loaded");
			} catch (IOException ioe) {
				DebugLog.println(DebugLog.SEVERITY_WARNING, "DMIM> cannot load the resource jar " + jars[i] + ": " + ioe.getMessage());
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException ioe) {
					}
				}
			}
		}
	}

	/**
	 * "-name v1 v2 -flag -other v" -> {name=[v1, v2], flag=[], other=[v]}. A token is a switch
	 * name when it starts with '-' followed by a letter.
	 */
	static Map<String, List<String>> parseSwitches(String[] args) {
		Map<String, List<String>> switches = new LinkedHashMap<String, List<String>>();
		List<String> values = null;
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			if (a.length() > 1 && a.charAt(0) == '-' && Character.isLetter(a.charAt(1))) {
				values = new ArrayList<String>();
				switches.put(a.substring(1), values);
			} else if (values != null) {
				values.add(a);
			} else {
				System.err.println("Ignored argument " + a);
			}
		}
		return switches;
	}

	/**
	 * The script switches as they may be combined: null when they are right, else what is wrong.
	 * The uninstaller uses it too.
	 */
	static String checkScriptSwitches(Map<String, List<String>> switches) {
		String[] fileSwitches = { "readScript", "writeScript", "editScript", "writeImageScript" };
		for (int i = 0; i < fileSwitches.length; i++) {
			String v = first(switches, fileSwitches[i]);
			if (v != null && v.equals("true")) {
				return "-" + fileSwitches[i] + " needs a file name";
			}
		}
		if (switches.containsKey("editScript") && (switches.containsKey("readScript") || switches.containsKey("writeScript"))) {
			return "-editScript goes with neither -readScript nor -writeScript";
		}
		if (switches.containsKey("writeImageScript") && (switches.containsKey("readScript") || switches.containsKey("writeScript")
				|| switches.containsKey("editScript") || switches.containsKey("writeImage") || switches.containsKey("dockerCreateImage"))) {
			return "-writeImageScript goes with none of -readScript, -writeScript, -editScript, -writeImage, -dockerCreateImage";
		}
		if (switches.containsKey("dockerCreateImage")) {
			String name = first(switches, "dockerCreateImage");
			if (name == null || name.equals("true")) {
				return "-dockerCreateImage needs the name of the image";
			}
			if (switches.containsKey("editScript")) {
				return "-dockerCreateImage goes with -writeScript FILE or -readScript FILE, not with -editScript";
			}
		}
		return null;
	}

	/**
	 * Reads the script of -readScript FILE, and the script that -editScript FILE edits (when it
	 * exists), into the access's SilentInstallManager. The uninstaller uses it too.
	 *
	 * @return false when a script cannot be read (the message is printed)
	 */
	static boolean readScripts(InstallerAccess ia, Map<String, List<String>> switches) {
		SilentInstallManager sim = ia.getSilentInstallManager();
		String file = null;
		try {
			file = first(switches, "readScript");
			if (file != null) {
				sim.readScript(file);
			}
			file = first(switches, "editScript");
			if (file != null) {
				sim.readEditScript(file);
			}
			return true;
		} catch (IOException ioe) {
			DebugLog.printStackTrace(DebugLog.SEVERITY_DEBUG, ioe, "DMIM> cannot read the script " + file);
			System.err.println("Cannot read the script " + file + ": " + ioe.getMessage());
			return false;
		}
	}

	private static String first(Map<String, List<String>> switches, String name) {
		List<String> values = switches.get(name);
		if (values == null) {
			return null;
		}
		return values.isEmpty() ? "true" : values.get(0);
	}

	/**
	 * -startMenuBatch FILE, started at the end of a run on Windows as administrator: the Start menu
	 * helper (StartMenuHelperWrapper) does the writes recorded in FILE and deletes it. The
	 * uninstaller uses it too. Returns 1 when FILE is left.
	 */
	static int replayStartMenuBatch(Map<String, List<String>> switches, boolean installer) {
		new InstallerAccess(switches, installer).createStartMenuHelper();
		return new File(first(switches, "startMenuBatch")).exists() ? 1 : 0;
	}

	/** -javaProperties FILE: the JVM's system properties into FILE (java.util.Properties format). */
	private static int writeJavaProperties(String file) {
		if (file == null || file.equals("true")) {
			System.err.println("-javaProperties needs a file name");
			return 1;
		}
		Writer w = null;
		try {
			w = new FileWriter(file);
			System.getProperties().store(w, "system properties of " + System.getProperty("java.home"));
			return 0;
		} catch (IOException ioe) {
			System.err.println("Cannot write " + file + ": " + ioe.getMessage());
			return 1;
		} finally {
			if (w != null) {
				try {
					w.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	/** The log goes into a file in the temp directory until the install directory is known. */
	private static void setUpLog(Map<String, List<String>> switches) {
		String level = first(switches, "debugLevel");
		int severity = DebugLog.SEVERITY_ERROR;
		if (level != null) {
			int s = DebugLog.getSeverityFromString(level);
			if (s != -2) {
				severity = s;
			}
		}
		DebugLog.setDebugLevel(severity);
		try {
			File log = File.createTempFile("installLog", ".txt");
			DebugLog.setDebugLogFile(log);
		} catch (IOException ioe) {
			System.err.println("No log file in the temp directory: " + ioe.getMessage());
		}
	}

	private static void usage() {
		System.err.println("Usage: java -jar distman.jar -serverURL URL [-console] [switches]");
		System.err.println("       java -jar distman.jar -readImage FILE [-console] [switches]");
		System.err.println("       java -jar distman.jar -javaProperties FILE");
		System.err.println("       java -jar distman.jar -startMenuBatch FILE");
		System.err.println("  -serverURL URL          the distribution server (http://host:port/cgi-bin/<sandbox>.cgi)");
		System.err.println("  -console                text mode instead of the window");
		System.err.println("  -writeImage FILE        write the selected products into the install image FILE; nothing is installed");
		System.err.println("  -fullImage              with -writeImage: all the products of the server are chosen at the start");
		System.err.println("  -readImage FILE         install from the install image FILE instead of a server (no -serverURL)");
		System.err.println("  -javaProperties FILE    write the JVM's system properties to FILE and exit");
		System.err.println("  -debugLevel LEVEL       log messages up to LEVEL also on the console (none, error, info, debug ...)");
		System.err.println("  -locale LOCALE          the language of the installer (e.g. de, en_US)");
		System.err.println("  -hostName NAME          the default host name");
		System.err.println("  -allowProgramFiles      allow an install under Program Files (Windows)");
		System.err.println("  -autoUpgrade            upgrade installed products without asking");
		System.err.println("  -skipExternalJarCheck   do not look for jar files that could break the installer");
		System.err.println("  -skipDiskCheck          do not check the free disk space");
		System.err.println("  -skipSHA256Check        go on when a checksum does not match");
		System.err.println("  -dummyInstall [filecopy] simulate the install");
		System.err.println("  -jdkHome DIR, -jreHome DIR  the Java to use for the products");
		System.err.println("  -writeScript FILE       install and record the choices in the script FILE");
		System.err.println("  -readScript FILE        install silently from the script FILE (no window, no question)");
		System.err.println("  -editScript FILE        walk the panels and write the script FILE, install nothing");
		System.err.println("                          (an existing FILE gives the starting values)");
		System.err.println("  -writeImageScript FILE  walk the panels and write the script FILE of an image, install nothing");
		System.err.println("                          (-readScript FILE -writeImage IMAGE then writes the image)");
		System.err.println("  -dockerCreateImage NAME the products of the Docker image NAME (console): with -writeScript FILE");
		System.err.println("                          the script is written, with -readScript FILE they are installed silently");
		System.err.println("  -scriptErrorInteract [SECONDS], -scriptErrorExit, -scriptNoExit");
		System.err.println("                          how a silent run that registered errors ends (read by the Finished panel)");
	}
}
