package com.wm.distman.install;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

/**
 * One HTTP request to the distribution server, through the given proxy.
 * A GET unless doPOST is called; getInputStream gives the body of a 200 answer.
 */
public class CommonConnect {

	private final String url;
	private final NetworkProxy proxy;
	private final HttpURLConnection connection;
	private InputStream in = null;

	public CommonConnect(String url, NetworkProxy proxy) throws IOException {
		this.url = url;
		this.proxy = proxy;
		URL u = new URL(url);
		Proxy p = toProxy(proxy);
		URLConnection c = (p == null) ? u.openConnection() : u.openConnection(p);
		if (!(c instanceof HttpURLConnection)) {
			throw new IOException("not an http URL: " + url);
		}
		connection = (HttpURLConnection) c;
		connection.setUseCaches(false);
		DebugLog.println("CC> " + url + " via " + (proxy == null ? "default proxy" : proxy.toString()));
	}

	public void setHeader(String name, String value) {
		connection.setRequestProperty(name, value);
	}

	/** Sends the request as a POST with body (UTF-8). */
	public void doPOST(String body) throws IOException {
		byte[] bytes = (body == null ? "" : body).getBytes("UTF-8");
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setFixedLengthStreamingMode(bytes.length);
		OutputStream out = connection.getOutputStream();
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}

	public int getResponseCode() throws IOException {
		return connection.getResponseCode();
	}

	/**
	 * @return the body of the answer
	 * @throws DSConnectException when the server answers with another code than 200
	 */
	public InputStream getInputStream() throws IOException, DSConnectException {
		if (in != null) {
			return in;
		}
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			String message = connection.getResponseMessage();
			InputStream err = connection.getErrorStream();
			if (err != null) {
				err.close();
			}
			throw new DSConnectException("the server answered " + code
				+ (message == null ? "" : " " + message) + " for " + url);
		}
		in = connection.getInputStream();
		return in;
	}

	public void close() throws IOException {
		try {
			if (in != null) {
				in.close();
			}
		} finally {
			in = null;
			connection.disconnect();
		}
	}

	// the java.net proxy for a NetworkProxy; null = the JVM's own choice
	private static Proxy toProxy(NetworkProxy np) {
		if (np == null) {
			return null;
		}
		if (np.getType() == NetworkProxy.DIRECT || np.getHost() == null) {
			return Proxy.NO_PROXY;
		}
		int port;
		try {
			port = Integer.parseInt(np.getPort());
		} catch (NumberFormatException nfe) {
			port = (np.getType() == NetworkProxy.SOCKS) ? 1080 : 80;
		}
		Proxy.Type type = (np.getType() == NetworkProxy.SOCKS) ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
		return new Proxy(type, new InetSocketAddress(np.getHost(), port));
	}
}
