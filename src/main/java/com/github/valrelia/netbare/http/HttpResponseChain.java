package com.github.valrelia.netbare.http;

import com.github.valrelia.netbare.http.packet.ufc71_2;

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
	private final Consumer<ufc71_2> end;

	public HttpResponseChain(HttpResponse response, List<HttpInterceptor> interceptors, int index, Consumer<ufc71_2> end) {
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
	public void proceed(ufc71_2 packet) {
		if (index < interceptors.size()) {
			interceptors.get(index).intercept(new HttpResponseChain(response, interceptors, index + 1, end), packet);
		} else {
			end.accept(packet);
		}
	}
}
