package com.github.valrelia.netbare.http;

import com.github.valrelia.netbare.http.packet.Http1Packet;

import java.util.List;
import java.util.function.Consumer;

/**
 * A response's place in the interceptor chain: hands a packet to the next interceptor, and after
 * the last one to where the response goes.
 */
public class HttpResponseChain implements com.github.valrelia.netbare.interceptor.ResponseChain {

	private final HttpResponse response;
	private final List<HttpInterceptor> interceptors;
	private final int index;
	private final Consumer<Http1Packet> end;

	public HttpResponseChain(HttpResponse response, List<HttpInterceptor> interceptors, int index, Consumer<Http1Packet> end) {
		this.response = response;
		this.interceptors = interceptors;
		this.index = index;
		this.end = end;
	}

	/** The response. */
	public HttpResponse getResponse() {
		return response;
	}

	/** Hands the packet on. */
	public void proceed(Http1Packet packet) {
		if (index < interceptors.size()) {
			interceptors.get(index).intercept(new HttpResponseChain(response, interceptors, index + 1, end), packet);
		} else {
			end.accept(packet);
		}
	}
}
