package com.github.valrelia.netbare.connection;

/**
 * One HTTP/2 connection to a server, which carries many streams.
 */
public class Http2Connection {

	private final String host;
	private final int port;
	private final boolean https;

	public Http2Connection(String host, int port, boolean https) {
		this.host = host;
		this.port = port;
		this.https = https;
	}

	public boolean isHttps() {
		return https;
	}

	/**
	 * The host, with ":port" added when the port is not the default of the scheme (443 for
	 * https, 80 for http).
	 */
	public String getAuthority() {
		if (port == (https ? 443 : 80)) {
			return host;
		}
		return host + ":" + port;
	}

	@Override
	public String toString() {
		return getAuthority();
	}
}
