package com.github.valrelia.netbare.ufc7b;

import com.github.valrelia.netbare.interceptor.Interceptor;

/**
 * Sees each frame of a WebSocket session. A frame the client sent comes with the request's chain
 * ({@link ufc77}), a frame the server sent with the response's chain ({@link ufc79}); the
 * interceptor hands it on through the chain, or keeps it back.
 */
public interface ufc73 extends Interceptor {
}
