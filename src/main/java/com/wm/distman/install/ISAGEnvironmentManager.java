package com.wm.distman.install;

/**
 * The installation environments known on this machine (registry on Windows, /etc/sagconf.xml on Unix).
 */
public interface ISAGEnvironmentManager {

	/** The environment of an install directory, null if none. */
	ISAGEnvironment getEnvironment(String path);

	/** The environment with this id, null if none. */
	ISAGEnvironment getEnvironment(int id);

	ISAGEnvironment[] getEnvironments();
}
