package com.github.valrelia.netbare.http2;

import com.github.valrelia.netbare.http.ufc7d;
import com.github.valrelia.netbare.http.ufc7e;
import com.github.valrelia.netbare.net.ConnectionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the HTTP/2 pipeline of a connection, with a new interceptor from each factory.
 */
public class ufc7a {

	private final List<ufc7e> factories;

	public ufc7a(List<ufc7e> factories) {
		this.factories = factories;
	}

	public ufc79 ﱱ(ConnectionInfo connection) {
		List<ufc7d> interceptors = new ArrayList<>();
		for (ufc7e factory : factories) {
			interceptors.add(factory.ﱰ());
		}
		return new ufc79(connection, interceptors);
	}
}
