package com.softwareag.installer.utils;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;

/** Where the installer was started from. */
public class Util {

	private Util() {
	}

	/**
	 * @return the directory holding the installer (the directory of the installer
	 *         jar, or of the class directory when run from classes), else the
	 *         current directory; never null
	 */
	public static Path getInstallerScriptHome() {
		try {
			CodeSource cs = Util.class.getProtectionDomain().getCodeSource();
			if (cs != null && cs.getLocation() != null) {
				URL location = cs.getLocation();
				File f = new File(location.toURI());
				File dir = f.isFile() ? f.getAbsoluteFile().getParentFile() : f.getAbsoluteFile();
				if (dir != null && dir.isDirectory()) {
					return dir.toPath();
				}
			}
		} catch (URISyntaxException | RuntimeException e) {
			// fall back to the current directory
		}
		return Paths.get(System.getProperty("user.dir", ".")).toAbsolutePath();
	}
}
