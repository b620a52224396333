package com.wm.distman.install;

/**
 * The parsed command line of the installer.
 */
public class CommandLineArgs {

	/** The Docker image name of a docker-create-image run. */
	public String getDockerImageName() { throw new UnsupportedOperationException(Issues.WALK); }

	/** -writeScript was given. */
	public boolean isWriteScript() { throw new UnsupportedOperationException(Issues.SCRIPTS); }

	/** -readScript was given. */
	public boolean isReadScript() { throw new UnsupportedOperationException(Issues.SCRIPTS); }
}
