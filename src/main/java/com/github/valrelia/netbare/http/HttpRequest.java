package com.github.valrelia.netbare.http;

import com.github.valrelia.netbare.interceptor.Request;

/**
 * The request side of an HTTP exchange.
 */
public class HttpRequest extends HttpSessionSide implements Request {

	public HttpRequest(HttpSession session) {
		super(session);
	}

	/** The request's URL. */
	public String getUrl() {
		return session.url;
	}

	/** Where the request's body starts: the bytes of its request line and headers. */
	public int getBodyOffset() {
		return session.reqBodyOffset;
	}
}
