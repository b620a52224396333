package com.wm.distman.install;

import java.util.Properties;

/**
 * The installation's persistent key/value store, and the configuration values of its products.
 */
public class InstallerPersist {

	/** The value of key, null if unset. */
	public String getPersist(String key) throws InstallerPersistException { throw new UnsupportedOperationException(Issues.WINDOWS); }

	/** Stores value under key; null removes the key. */
	public void setPersist(String key, String value) throws InstallerPersistException { throw new UnsupportedOperationException(Issues.WINDOWS); }

	/** The configuration values of a product (its node name), used for %prop% in Start menu items. */
	public Properties getProductConfiguration(String product) throws InstallerPersistException { throw new UnsupportedOperationException(Issues.WINDOWS); }
}
