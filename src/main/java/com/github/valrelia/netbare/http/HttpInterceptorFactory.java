package com.github.valrelia.netbare.http;

/**
 * Makes the HTTP interceptor that one connection uses.
 */
public interface HttpInterceptorFactory {

	HttpInterceptor newInterceptor();
}
