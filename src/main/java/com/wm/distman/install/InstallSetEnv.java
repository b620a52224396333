/*
 * Builds a shell or batch script in memory from the install directory and the Java directories
 * that the installer access reports, then writes it under install/bin of that directory.
 * writeSetEnv asks DistManUtils.isAnyWindows once, and that answer picks the file name, the line
 * ending and the script syntax. On sh, quote wraps each value so that spaces and quote characters
 * in paths stay literal.
 */
package com.wm.distman.install;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the setenv script of the installation: install/bin/setenv.sh (setenv.bat on
 * Windows), which sets the install directory and the Java its products use (JVMSetupUtils
 * chose it when the product selection was left). It is written again each time.
 */
public class InstallSetEnv {

	private IInstallerAccess installerAccess;

	public InstallSetEnv(IInstallerAccess installerAccess) {
		this.installerAccess = installerAccess;
	}

	public void writeSetEnv() throws IOException {
		String dir = installerAccess.getInstallDir();
		// A run with no install directory returns without writing a script and without throwing.
		if (dir == null) {
			DebugLog.println("ISE> no install directory, no setenv script");
			return;
		}
		boolean windows = DistManUtils.isAnyWindows();
		File binDir = new File(new File(dir, "install"), "bin");
		// The folder is made only when it is missing, so a failure ends the method with an
		// IOException before any script file is opened.
		if (!binDir.isDirectory() && !binDir.mkdirs()) {
			throw new IOException("cannot create " + binDir);
		}
		File script = new File(binDir, windows ? "setenv.bat" : "setenv.sh");
		String installDir = new File(dir).getAbsolutePath();
		// Either Java directory may be null; then its set/export lines are left out, and a script
		// with only SAG_INSTALL_DIR is still written.
		String javaHome = installerAccess.getInstallJVMDir(null, false);
		String javaBin = installerAccess.getInstallJVMBinDir(null, false);

		StringBuilder sb = new StringBuilder();
		String nl = windows ? "\r\n" : "\n";
		if (windows) {
			sb.append("@echo off").append(nl);
			sb.append("rem The installation directory and the Java of its products (written by the installer)").append(nl);
			sb.append("set SAG_INSTALL_DIR=").append(installDir).append(nl);
			if (javaHome != null) {
				sb.append("set JAVA_HOME=").append(javaHome).append(nl);
			}
			if (javaBin != null) {
				// The Java bin folder goes before the old PATH, so its java is found first; cmd
				// expands %PATH% when the script runs.
				sb.append("set PATH=").append(javaBin).append(";%PATH%").append(nl);
			}
		} else {
			sb.append("#!/bin/sh").append(nl);
			sb.append("# The installation directory and the Java of its products (written by the installer)").append(nl);
			sb.append("SAG_INSTALL_DIR=").append(quote(installDir)).append(nl);
			sb.append("export SAG_INSTALL_DIR").append(nl);
			if (javaHome != null) {
				sb.append("JAVA_HOME=").append(quote(javaHome)).append(nl);
				sb.append("export JAVA_HOME").append(nl);
			}
			if (javaBin != null) {
				sb.append("PATH=").append(quote(javaBin)).append(":\"$PATH\"").append(nl);
				sb.append("export PATH").append(nl);
			}
		}
		// FileOutputStream truncates an existing script, so no older content is left behind.
		Writer w = new OutputStreamWriter(new FileOutputStream(script), "UTF-8");
		try {
			w.write(sb.toString());
		} finally {
			w.close();
		}
		if (!windows) {
			// The false argument makes the script executable for all users, not only the owner;
			// the boolean result is ignored.
			script.setExecutable(true, false);
		}
		DebugLog.println("ISE> wrote " + script + " (Java " + javaHome + ")");
	}

	/** a value in single quotes for sh */
	private static String quote(String s) {
		// Each single quote becomes '\'' (close, escaped quote, reopen), so /opt/it's becomes
		// '/opt/it'\''s'.
		return "'" + s.replace("'", "'\\''") + "'";
	}
}
