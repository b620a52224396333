package com.wm.distman.install;

/**
 * A failure reported by the distribution server (as opposed to an I/O failure).
 */
public class DSConnectException extends Exception {

	private static final long serialVersionUID = 1L;

	public DSConnectException(String message) {
		super(message);
	}

	public DSConnectException(String message, Throwable cause) {
		super(message, cause);
	}
}
