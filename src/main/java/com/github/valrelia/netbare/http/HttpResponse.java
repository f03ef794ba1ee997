package com.github.valrelia.netbare.http;

import com.github.valrelia.netbare.http.packet.HttpHeader;
import com.github.valrelia.netbare.interceptor.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * The response side of an HTTP exchange.
 */
public class HttpResponse extends HttpSessionSide implements Response {

	public HttpResponse(HttpSession session) {
		super(session);
	}

	/** The URL of the request this answers. */
	public String getUrl() {
		return session.url;
	}

	/** Where the response's body starts: the bytes of its status line and headers. */
	public int getBodyOffset() {
		return session.resBodyOffset;
	}

	/** The response headers with this name, names compared ignoring case. */
	public List<HttpHeader> getHeaders(String name) {
		List<HttpHeader> headers = new ArrayList<>();
		if (session.resHeaders != null) {
			for (HttpHeader header : session.resHeaders) {
				if (header.name.equalsIgnoreCase(name)) {
					headers.add(header);
				}
			}
		}
		return headers;
	}
}
