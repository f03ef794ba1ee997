package com.github.valrelia.netbare.http;

import com.github.valrelia.netbare.http.packet.HttpHeader;
import com.github.valrelia.netbare.interceptor.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * The response side of an HTTP exchange.
 */
public class ufc88 extends HttpSessionSide implements Response {

	public ufc88(HttpSession session) {
		super(session);
	}

	/** The URL of the request this answers. */
	public String ﱷ() {
		return ﱱ.url;
	}

	/** Where the response's body starts: the bytes of its status line and headers. */
	public int ﱸ() {
		return ﱱ.resBodyOffset;
	}

	/** The response headers with this name, names compared ignoring case. */
	public List<HttpHeader> ﱰ(String name) {
		List<HttpHeader> headers = new ArrayList<>();
		if (ﱱ.ﱶ != null) {
			for (HttpHeader header : ﱱ.ﱶ) {
				if (header.name.equalsIgnoreCase(name)) {
					headers.add(header);
				}
			}
		}
		return headers;
	}
}
