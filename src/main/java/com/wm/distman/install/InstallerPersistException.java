package com.wm.distman.install;

/**
 * Thrown when the installer's persistent store cannot be read or written.
 */
public class InstallerPersistException extends Exception {

	public InstallerPersistException() {
		super();
	}

	public InstallerPersistException(String message) {
		super(message);
	}
}
