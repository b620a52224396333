package com.wm.distman.install;

import java.io.IOException;
import java.io.InputStream;

/**
 * One HTTP request to the distribution server, through the given proxy.
 */
public class CommonConnect {

	private final String url;
	private final NetworkProxy proxy;

	public CommonConnect(String url, NetworkProxy proxy) throws IOException {
		this.url = url;
		this.proxy = proxy;
	}

	public void setHeader(String name, String value) { throw new UnsupportedOperationException(Issues.WALK); }

	public void doPOST(String body) throws IOException { throw new UnsupportedOperationException(Issues.WALK); }

	public int getResponseCode() throws IOException { throw new UnsupportedOperationException(Issues.WALK); }

	public InputStream getInputStream() throws IOException, DSConnectException { throw new UnsupportedOperationException(Issues.WALK); }

	public void close() throws IOException { throw new UnsupportedOperationException(Issues.WALK); }
}
