package com.github.valrelia.netbare.http;

import com.github.valrelia.netbare.net.ConnectionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the HTTP/1 pipeline of a connection, with a new interceptor from each factory.
 */
public class ufc8d {

	private final List<ufc7e> factories;
	private final ufc7d first;

	/**
	 * @param first an interceptor run before those the factories make; null for none
	 */
	public ufc8d(List<ufc7e> factories, ufc7d first) {
		this.factories = factories;
		this.first = first;
	}

	public ufc8c ﱱ(ConnectionInfo connection) {
		List<ufc7d> interceptors = new ArrayList<>();
		if (first != null) {
			interceptors.add(first);
		}
		for (ufc7e factory : factories) {
			interceptors.add(factory.ﱰ());
		}
		return new ufc8c(connection, interceptors);
	}
}
