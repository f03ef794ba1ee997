package com.github.valrelia.netbare.websocket;

import com.github.valrelia.netbare.interceptor.Request;
import com.github.valrelia.netbare.websocket.frame.WebSocketFrame;

import java.util.List;
import java.util.function.Consumer;

/**
 * A WebSocket request's place in the interceptor chain: hands a frame the client sent to the next
 * interceptor, and after the last one to where the frame goes.
 */
public class WebSocketRequestChain implements com.github.valrelia.netbare.interceptor.RequestChain {

	/** The request. */
	public final Request request;
	private final List<WebSocketInterceptor> interceptors;
	private final int index;
	private final Consumer<WebSocketFrame> end;

	public WebSocketRequestChain(Request request, List<WebSocketInterceptor> interceptors, int index, Consumer<WebSocketFrame> end) {
		this.request = request;
		this.interceptors = interceptors;
		this.index = index;
		this.end = end;
	}

	/** Hands the frame on. */
	public void proceed(WebSocketFrame frame) {
		if (index < interceptors.size()) {
			interceptors.get(index).intercept(new WebSocketRequestChain(request, interceptors, index + 1, end), frame);
		} else {
			end.accept(frame);
		}
	}
}
