package com.github.valrelia.netbare.interceptor;

/**
 * Makes the interceptor that one connection uses.
 */
public interface InterceptorFactory {

	Interceptor newInterceptor();
}
