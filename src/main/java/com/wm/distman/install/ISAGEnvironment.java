package com.wm.distman.install;

/**
 * One installation environment (an install directory with its id) known on this machine.
 */
public interface ISAGEnvironment {

	int getID();

	String getPath();

	boolean isPersistent();

	/** Whether se names the same environment. */
	boolean sameAs(ISAGEnvironment se);
}
