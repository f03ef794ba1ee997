package com.github.valrelia.netbare.websocket;

import com.github.valrelia.netbare.interceptor.InterceptorFactory;

/**
 * Makes the WebSocket interceptor that one session uses.
 */
public interface WebSocketInterceptorFactory extends InterceptorFactory {

	@Override
	WebSocketInterceptor newInterceptor();
}
