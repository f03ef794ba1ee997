package com.github.valrelia.netbare.http;

import com.github.valrelia.netbare.http.packet.HttpHeader;
import com.github.valrelia.netbare.ufc71.ufc85;
import com.github.valrelia.netbare.ufc74.ufc74;

import java.util.ArrayList;
import java.util.List;

/**
 * The response side of an HTTP exchange.
 */
public class ufc88 implements ufc85 {

	public final HttpSession ﱱ;

	public ufc88(HttpSession session) {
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

	/** The IP address the response comes from. */
	@Override
	public String ﱴ() {
		return ﱱ.ip;
	}

	/** The port the response comes from. */
	@Override
	public int ﱵ() {
		return ﱱ.port;
	}

	/** The transport protocol of the exchange. */
	@Override
	public ufc74 ﱶ() {
		return ﱱ.protocol;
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
