package com.wm.distman.helpers;

/**
 * Thrown when a NetworkHelper operation fails.
 */
public class NetworkHelperException extends Exception {

	public NetworkHelperException() {
		super();
	}

	public NetworkHelperException(String message) {
		super(message);
	}
}
