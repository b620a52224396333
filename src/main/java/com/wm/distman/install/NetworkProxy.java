package com.wm.distman.install;

/**
 * A proxy that connections to the distribution server go through.
 * getType(): 0 = direct, 1 = SOCKS, any other value = HTTP.
 */
public class NetworkProxy {

	static final int DIRECT = 0;
	static final int SOCKS = 1;
	static final int HTTP = 2;

	private final int type;
	private final String host;
	private final String port;

	NetworkProxy(int type, String host, String port) {
		this.type = type;
		this.host = host;
		this.port = port;
	}

	/**
	 * The proxy that the JVM is set up with (system properties http.proxyHost/http.proxyPort,
	 * else socksProxyHost/socksProxyPort); a direct one (no host) when none is set.
	 */
	public static NetworkProxy getActive() {
		String host = System.getProperty("http.proxyHost");
		if (host != null && host.trim().length() > 0) {
			return new NetworkProxy(HTTP, host.trim(), System.getProperty("http.proxyPort", "80").trim());
		}
		host = System.getProperty("socksProxyHost");
		if (host != null && host.trim().length() > 0) {
			return new NetworkProxy(SOCKS, host.trim(), System.getProperty("socksProxyPort", "1080").trim());
		}
		return new NetworkProxy(DIRECT, null, null);
	}

	/** @return the proxy host, null for a direct connection */
	public String getHost() {
		return host;
	}

	/** @return the proxy port as text, null for a direct connection */
	public String getPort() {
		return port;
	}

	public int getType() {
		return type;
	}

	public String toString() {
		return type == DIRECT ? "DIRECT" : ((type == SOCKS ? "SOCKS " : "HTTP ") + host + ":" + port);
	}
}
