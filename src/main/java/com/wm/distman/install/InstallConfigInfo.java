package com.wm.distman.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

/**
 * The installconfig.prop file of an install directory (install/installconfig.prop): what an
 * install recorded about itself when the user confirmed the Ready summary: the install
 * directory, the distribution server, the installer's version and the time.
 * <P>
 * InstallDirWizardPanel compares the recorded directory with the one chosen (a directory
 * that was moved or copied is refused); SAGEnv finds the last install directory per server
 * from the files of the installations known on this machine.
 */
public class InstallConfigInfo {

	static final String FILE_NAME = "installconfig.prop";

	static final String INSTALL_DIR = "installDir";
	static final String SERVER = "server";
	static final String INSTALLER_VERSION = "installerVersion";
	static final String TIMESTAMP = "timestamp";
	static final String DATE = "date";

	private final IInstallerAccess installerAccess;

	public InstallConfigInfo(IInstallerAccess installerAccess) {
		this.installerAccess = installerAccess;
	}

	/** The file of the install directory dir. */
	static File configFile(String dir) {
		return new File(new File(dir, "install"), FILE_NAME);
	}

	/**
	 * Writes the file into the install directory, unless this run installs nothing there
	 * (image, edit script modes) or reverts (the installation keeps its record and server).
	 * @param overwrite whether an existing file is replaced (false: it is kept)
	 */
	public void writeConfigInfo(boolean overwrite) throws IOException {
		String dir = installerAccess.getInstallDir();
		if (dir == null || !installerAccess.isInstalling() || installerAccess.isNoInstallDir() || installerAccess.isRevertInstall()) {
			DebugLog.println("ICI> no install directory in this run, or a revert, " + FILE_NAME + " not written");
			return;
		}
		File file = configFile(dir);
		if (file.exists() && !overwrite) {
			DebugLog.println("ICI> keep " + file);
			return;
		}
		Properties props = new Properties();
		props.setProperty(INSTALL_DIR, new File(dir).getAbsolutePath());
		if (!installerAccess.isImageReaderInstall()) {
			try {
				DSConnect dsc = installerAccess.getDSConnect();
				if (dsc != null && dsc.getURLBase() != null) {
					props.setProperty(SERVER, dsc.getURLBase());
				}
			} catch (IllegalAccessException iae) {
				DebugLog.println("ICI> no server connection: " + iae);
			}
		}
		String version = installerAccess.getInstallerVersion(true);
		if (version != null) {
			props.setProperty(INSTALLER_VERSION, version);
		}
		long now = System.currentTimeMillis();
		props.setProperty(TIMESTAMP, Long.toString(now));
		props.setProperty(DATE, new Date(now).toString());

		File parent = file.getParentFile();
		if (!parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("cannot create " + parent);
		}
		OutputStream out = new FileOutputStream(file);
		try {
			props.store(out, "the installation of " + dir);
		} finally {
			out.close();
		}
		DebugLog.println("ICI> wrote " + file + ": " + props);
	}

	/**
	 * @return the value of key in the file of the current install directory; null when there is
	 * no such file or key
	 */
	public String readConfigProp(String key) throws IOException {
		String dir = installerAccess.getInstallDir();
		if (dir == null) {
			return null;
		}
		Properties props = read(new File(dir));
		return (props == null) ? null : props.getProperty(key);
	}

	/** The file of the install directory dir, null if it has none. */
	static Properties read(File dir) throws IOException {
		File file = configFile(dir.getPath());
		if (!file.isFile()) {
			return null;
		}
		Properties props = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			props.load(in);
		} finally {
			in.close();
		}
		return props;
	}
}
