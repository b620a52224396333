package com.wm.distman.helpers;

/**
 * Thrown when a ServiceHelper operation fails.
 */
public class ServiceHelperException extends Exception {

	public ServiceHelperException() {
		super();
	}

	public ServiceHelperException(String message) {
		super(message);
	}
}
