package com.wm.distman.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The installation's persistent key/value store, and the configuration values of its products.
 * <P>
 * The store is the file install/installerPersist.prop of the install directory (WindowsShortcutManager
 * keeps the Start menu shortcuts it made there, so that a later uninstall finds them). A product's
 * configuration is the props of its node in its installed prop file, install/products/&lt;node&gt;.prop.
 */
public class InstallerPersist {

	static final String FILE_NAME = "installerPersist.prop";
	private static final String PROPS = "/props/";
	private static final String CANONICAL_KEY = "canonical";

	private final IInstallerAccess installerAccess;

	InstallerPersist(IInstallerAccess installerAccess) {
		this.installerAccess = installerAccess;
	}

	/** The value of key, null if unset. */
	public synchronized String getPersist(String key) throws InstallerPersistException {
		return key == null ? null : load(persistFile()).getProperty(key);
	}

	/** Stores value under key; null removes the key. */
	public synchronized void setPersist(String key, String value) throws InstallerPersistException {
		if (key == null) {
			return;
		}
		File file = persistFile();
		Properties props = load(file);
		if (value == null) {
			if (props.remove(key) == null) {
				return;
			}
		} else {
			props.setProperty(key, value);
		}
		DebugLog.println("IP> " + key + " = " + value);
		File dir = file.getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new InstallerPersistException("cannot create " + dir);
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			props.store(out, null);
			out.close();
			out = null;
		} catch (IOException ioe) {
			throw new InstallerPersistException("cannot write " + file + ": " + ioe.getMessage());
		} finally {
			DistManUtils.safeClose(out);
		}
	}

	/**
	 * The configuration values of a product (its node name), used for %prop% in Start menu items:
	 * the props of the product in install/products/&lt;product&gt;.prop; none if it is not written (yet).
	 */
	public Properties getProductConfiguration(String product) throws InstallerPersistException {
		Properties config = new Properties();
		if (product == null) {
			return config;
		}
		File file = new File(new File(installDir(), "install" + File.separator + "products"), product + ".prop");
		Properties keys = load(file);
		String node = keys.getProperty(CANONICAL_KEY);
		for (String key : keys.stringPropertyNames()) {
			int i = key.indexOf(PROPS);
			if (i <= 0) {
				continue;
			}
			String keyNode = key.substring(0, i);
			if (node != null ? keyNode.equals(node) : keyNode.equals(product) || keyNode.endsWith("/" + product)) {
				config.setProperty(key.substring(i + PROPS.length()), keys.getProperty(key));
			}
		}
		DebugLog.println("IP> configuration of " + product + " from " + file + ": " + config.size() + " values");
		return config;
	}

	private String installDir() throws InstallerPersistException {
		String dir = installerAccess.getInstallDir();
		if (dir == null) {
			throw new InstallerPersistException("no installation directory");
		}
		return dir;
	}

	private File persistFile() throws InstallerPersistException {
		return new File(new File(installDir(), "install"), FILE_NAME);
	}

	/** The properties of file; none if it does not exist. */
	private static Properties load(File file) throws InstallerPersistException {
		Properties props = new Properties();
		if (!file.isFile()) {
			return props;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			props.load(in);
		} catch (IOException ioe) {
			throw new InstallerPersistException("cannot read " + file + ": " + ioe.getMessage());
		} finally {
			DistManUtils.safeClose(in);
		}
		return props;
	}
}
