package com.github.valrelia.netbare.http;

import com.github.valrelia.netbare.interceptor.RequestChain;
import com.github.valrelia.netbare.interceptor.ResponseChain;
import com.github.valrelia.netbare.interceptor.ChainPacket;
import com.github.valrelia.netbare.interceptor.Request;
import com.github.valrelia.netbare.interceptor.Response;

/**
 * Sees each HTTP packet of a connection. A request packet comes with a {@link HttpRequestChain} chain, a
 * response packet with a {@link HttpResponseChain} chain, and the interceptor hands the packet on through it,
 * or keeps it back.
 */
public interface HttpInterceptor {

	void intercept(RequestChain request, ChainPacket packet);

	void intercept(ResponseChain response, ChainPacket packet);

	/** The request has ended. */
	void onRequestFinished(Request request);

	/** The response has ended. */
	void onResponseFinished(Response response);
}
