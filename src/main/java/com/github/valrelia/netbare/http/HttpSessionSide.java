package com.github.valrelia.netbare.http;

import com.github.valrelia.netbare.ip.Protocol;

/**
 * What the request side (ufc86) and the response side (ufc88) of an HTTP exchange both read from its session.
 */
public abstract class HttpSessionSide {

	public final HttpSession ﱱ;

	HttpSessionSide(HttpSession session) {
		this.ﱱ = session;
	}

	/** The exchange's id. */
	public String getId() {
		return ﱱ.id;
	}

	/** When the exchange started, in milliseconds. */
	public long ﱱ() {
		return ﱱ.time;
	}

	/** The uid of the app that made the exchange. */
	public int getUid() {
		return ﱱ.uid;
	}

	/** The host of the exchange's server. */
	public String getHost() {
		return ﱱ.host;
	}

	/** The IP address of the exchange's server. */
	public String getIp() {
		return ﱱ.ip;
	}

	/** The port of the exchange's server. */
	public int getPort() {
		return ﱱ.port;
	}

	/** The transport protocol of the exchange. */
	public Protocol getProtocol() {
		return ﱱ.protocol;
	}
}
