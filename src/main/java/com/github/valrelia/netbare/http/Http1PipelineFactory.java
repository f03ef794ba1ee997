package com.github.valrelia.netbare.http;

import com.github.valrelia.netbare.net.ConnectionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the HTTP/1 pipeline of a connection, with a new interceptor from each factory.
 */
public class Http1PipelineFactory {

	private final List<HttpInterceptorFactory> factories;
	private final HttpInterceptor first;

	/**
	 * @param first an interceptor run before those the factories make; null for none
	 */
	public Http1PipelineFactory(List<HttpInterceptorFactory> factories, HttpInterceptor first) {
		this.factories = factories;
		this.first = first;
	}

	public Http1Pipeline create(ConnectionInfo connection) {
		List<HttpInterceptor> interceptors = new ArrayList<>();
		if (first != null) {
			interceptors.add(first);
		}
		for (HttpInterceptorFactory factory : factories) {
			interceptors.add(factory.newInterceptor());
		}
		return new Http1Pipeline(connection, interceptors);
	}
}
