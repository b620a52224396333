package com.wm.distman.helpers;

/**
 * Active network ports (Windows only).
 */
public interface INetworkHelper {

	/** Loads the native helper library; null means nothing is loaded. */
	void init(String library);

	int[] listActivePorts(boolean ipv4, boolean tcp) throws NetworkHelperException;

	/** Sorted active TCP ports (IPv4 and IPv6) without duplicates, null if none. */
	int[] listActivePorts() throws NetworkHelperException;
}
