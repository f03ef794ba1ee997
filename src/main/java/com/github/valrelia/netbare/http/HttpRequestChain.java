package com.github.valrelia.netbare.http;

import com.github.valrelia.netbare.http.packet.Http1Packet;
import com.github.valrelia.netbare.interceptor.RequestChain;

import java.util.List;
import java.util.function.Consumer;

/**
 * A request's place in the interceptor chain: hands a packet to the next interceptor, and after
 * the last one to where the request goes.
 */
public class HttpRequestChain implements RequestChain {

	private final HttpRequest request;
	private final List<HttpInterceptor> interceptors;
	private final int index;
	private final Consumer<Http1Packet> end;

	public HttpRequestChain(HttpRequest request, List<HttpInterceptor> interceptors, int index, Consumer<Http1Packet> end) {
		this.request = request;
		this.interceptors = interceptors;
		this.index = index;
		this.end = end;
	}

	/** The request. */
	public HttpRequest getRequest() {
		return request;
	}

	/** Hands the packet on. */
	public void proceed(Http1Packet packet) {
		if (index < interceptors.size()) {
			interceptors.get(index).intercept(new HttpRequestChain(request, interceptors, index + 1, end), packet);
		} else {
			end.accept(packet);
		}
	}
}
