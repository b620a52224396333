package com.wm.distman.helpers;

/**
 * Thrown when a StartMenuHelper operation fails.
 */
public class StartMenuHelperException extends Exception {

	public StartMenuHelperException() {
		super();
	}

	public StartMenuHelperException(String message) {
		super(message);
	}
}
