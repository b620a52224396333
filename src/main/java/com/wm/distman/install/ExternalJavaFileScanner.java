package com.wm.distman.install;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Looks for jar files outside the installer (for example in the JVM's extension directories)
 * that could break the installer's classes, and reports them.
 * <P>
 * A jar is a problem when it holds classes of the installer's own packages (or of the libraries
 * inside the installer jar): the JVM's extension and endorsed directories (java.ext.dirs,
 * java.endorsed.dirs, Java 8) are searched before the installer jar, so such classes would replace
 * the installer's.
 */
public class ExternalJavaFileScanner {

	// entry prefixes of the classes inside the installer jar
	private static final String[] INSTALLER_PACKAGES = { "com/wm/distman/", "org/json/", "ch/enterag/" };

	/**
	 * @param interactive whether the problem files are shown to the user (else only logged)
	 * @return the problem jars, empty if none
	 */
	public List<File> getExternalJarProblemFiles(boolean interactive) {
		List<File> jars = new ArrayList<File>();
		addDirJars(jars, System.getProperty("java.ext.dirs"));
		addDirJars(jars, System.getProperty("java.endorsed.dirs"));

		List<File> problems = new ArrayList<File>();
		for (int i = 0; i < jars.size(); i++) {
			String clash = installerClassIn(jars.get(i));
			if (clash != null) {
				DebugLog.println("EJFS> " + jars.get(i) + " holds " + clash + ", a class of the installer");
				problems.add(jars.get(i));
			}
		}
		DebugLog.println("EJFS> " + jars.size() + " jars outside the installer looked at, " + problems.size() + " problems");
		if (interactive && !problems.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("These jar files outside the installer hold classes of the installer and may break it:");
			for (int i = 0; i < problems.size(); i++) {
				sb.append(DistManUtils.getLineSeparator()).append(problems.get(i).getAbsolutePath());
			}
			DistManGUIUtils.displayWarning(sb.toString());
		}
		return problems;
	}

	// the jars of the directories of a path list
	private static void addDirJars(List<File> jars, String dirs) {
		if (dirs == null) {
			return;
		}
		String[] paths = dirs.split(File.pathSeparator);
		for (int i = 0; i < paths.length; i++) {
			File[] files = new File(paths[i]).listFiles();
			if (files == null) {
				continue;
			}
			for (int j = 0; j < files.length; j++) {
				String name = files[j].getName().toLowerCase();
				if (files[j].isFile() && (name.endsWith(".jar") || name.endsWith(".zip"))) {
					jars.add(files[j].getAbsoluteFile());
				}
			}
		}
	}

	// the first entry of jar in an installer package, null if none
	private static String installerClassIn(File jar) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(jar);
			Enumeration<? extends ZipEntry> e = zip.entries();
			while (e.hasMoreElements()) {
				String name = e.nextElement().getName();
				if (!name.endsWith(".class")) {
					continue;
				}
				for (int i = 0; i < INSTALLER_PACKAGES.length; i++) {
					if (name.startsWith(INSTALLER_PACKAGES[i])) {
						return name;
					}
				}
			}
		} catch (IOException ioe) {
			DebugLog.println("EJFS> cannot read " + jar + ": " + ioe);
		} finally {
			DistManUtils.safeClose(zip);
		}
		return null;
	}
}
