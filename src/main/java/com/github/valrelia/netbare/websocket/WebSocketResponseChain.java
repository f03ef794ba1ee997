package com.github.valrelia.netbare.websocket;

import com.github.valrelia.netbare.interceptor.Response;
import com.github.valrelia.netbare.websocket.frame.WebSocketFrame;

import java.util.List;
import java.util.function.Consumer;

/**
 * A WebSocket response's place in the interceptor chain: hands a frame the server sent to the next
 * interceptor, and after the last one to where the frame goes.
 */
public class WebSocketResponseChain implements com.github.valrelia.netbare.interceptor.ResponseChain {

	/** The response. */
	public final Response response;
	private final List<WebSocketInterceptor> interceptors;
	private final int index;
	private final Consumer<WebSocketFrame> end;

	public WebSocketResponseChain(Response response, List<WebSocketInterceptor> interceptors, int index, Consumer<WebSocketFrame> end) {
		this.response = response;
		this.interceptors = interceptors;
		this.index = index;
		this.end = end;
	}

	/** Hands the frame on. */
	public void proceed(WebSocketFrame frame) {
		if (index < interceptors.size()) {
			interceptors.get(index).intercept(new WebSocketResponseChain(response, interceptors, index + 1, end), frame);
		} else {
			end.accept(frame);
		}
	}
}
