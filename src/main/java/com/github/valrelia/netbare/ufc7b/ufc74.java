package com.github.valrelia.netbare.ufc7b;

import com.github.valrelia.netbare.interceptor.InterceptorFactory;

/**
 * Makes the WebSocket interceptor that one session uses.
 */
public interface ufc74 extends InterceptorFactory {

	@Override
	ufc73 newInterceptor();
}
