package com.github.valrelia.netbare.websocket;

import com.github.valrelia.netbare.interceptor.Interceptor;

/**
 * Sees each frame of a WebSocket session. A frame the client sent comes with the request's chain
 * ({@link WebSocketRequestChain}), a frame the server sent with the response's chain ({@link WebSocketResponseChain}); the
 * interceptor hands it on through the chain, or keeps it back.
 */
public interface WebSocketInterceptor extends Interceptor {
}
