package com.github.valrelia.netbare.http;

import com.github.valrelia.netbare.ufc71.ufc84;
import com.github.valrelia.netbare.ufc74.ufc74;

/**
 * The request side of an HTTP exchange.
 */
public class ufc86 implements ufc84 {

	public final HttpSession ﱱ;

	public ufc86(HttpSession session) {
		this.ﱱ = session;
	}

	/** The exchange's id. */
	@Override
	public String ﱰ() {
		return ﱱ.id;
	}

	/** When the request started, in milliseconds. */
	public long ﱱ() {
		return ﱱ.time;
	}

	/** The uid of the app that sent the request. */
	@Override
	public int ﱲ() {
		return ﱱ.uid;
	}

	/** The host the request is sent to. */
	@Override
	public String ﱳ() {
		return ﱱ.host;
	}

	/** The IP address the request is sent to. */
	@Override
	public String ﱴ() {
		return ﱱ.ip;
	}

	/** The port the request is sent to. */
	@Override
	public int ﱵ() {
		return ﱱ.port;
	}

	/** The transport protocol of the exchange. */
	@Override
	public ufc74 ﱶ() {
		return ﱱ.protocol;
	}

	/** The request's URL. */
	public String ﱸ() {
		return ﱱ.url;
	}

	/** Where the request's body starts: the bytes of its request line and headers. */
	public int ﱹ() {
		return ﱱ.reqBodyOffset;
	}
}
