package com.github.valrelia.netbare.http;

import com.github.valrelia.netbare.ip.Protocol;

/**
 * What the request side (HttpRequest) and the response side (HttpResponse) of an HTTP exchange both read from its session.
 */
public abstract class HttpSessionSide {

	public final HttpSession session;

	HttpSessionSide(HttpSession session) {
		this.session = session;
	}

	/** The exchange's id. */
	public String getId() {
		return session.id;
	}

	/** When the exchange started, in milliseconds. */
	public long getTime() {
		return session.time;
	}

	/** The uid of the app that made the exchange. */
	public int getUid() {
		return session.uid;
	}

	/** The host of the exchange's server. */
	public String getHost() {
		return session.host;
	}

	/** The IP address of the exchange's server. */
	public String getIp() {
		return session.ip;
	}

	/** The port of the exchange's server. */
	public int getPort() {
		return session.port;
	}

	/** The transport protocol of the exchange. */
	public Protocol getProtocol() {
		return session.protocol;
	}
}
