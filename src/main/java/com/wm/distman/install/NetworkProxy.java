package com.wm.distman.install;

/**
 * A proxy that connections to the distribution server go through.
 * getType(): 0 = direct, 1 = SOCKS, any other value = HTTP.
 */
public class NetworkProxy {

	public static NetworkProxy getActive() { throw new UnsupportedOperationException(Issues.WALK); }

	public String getHost() { throw new UnsupportedOperationException(Issues.WALK); }

	public String getPort() { throw new UnsupportedOperationException(Issues.WALK); }

	public int getType() { throw new UnsupportedOperationException(Issues.WALK); }
}
