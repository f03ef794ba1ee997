package com.github.valrelia.netbare.http;

import com.github.valrelia.netbare.interceptor.Request;

/**
 * The request side of an HTTP exchange.
 */
public class ufc86 extends HttpSessionSide implements Request {

	public ufc86(HttpSession session) {
		super(session);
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
