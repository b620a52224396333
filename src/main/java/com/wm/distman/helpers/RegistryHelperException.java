package com.wm.distman.helpers;

/**
 * Thrown when a RegistryHelper operation fails.
 */
public class RegistryHelperException extends Exception {

	public RegistryHelperException() {
		super();
	}

	public RegistryHelperException(String message) {
		super(message);
	}
}
