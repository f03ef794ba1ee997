package com.github.valrelia.netbare.http2;

import com.github.valrelia.netbare.http.HttpInterceptor;
import com.github.valrelia.netbare.http.HttpInterceptorFactory;
import com.github.valrelia.netbare.net.ConnectionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the HTTP/2 pipeline of a connection, with a new interceptor from each factory.
 */
public class Http2PipelineFactory {

	private final List<HttpInterceptorFactory> factories;

	public Http2PipelineFactory(List<HttpInterceptorFactory> factories) {
		this.factories = factories;
	}

	public Http2Pipeline create(ConnectionInfo connection) {
		List<HttpInterceptor> interceptors = new ArrayList<>();
		for (HttpInterceptorFactory factory : factories) {
			interceptors.add(factory.newInterceptor());
		}
		return new Http2Pipeline(connection, interceptors);
	}
}
