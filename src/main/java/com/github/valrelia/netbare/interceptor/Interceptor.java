package com.github.valrelia.netbare.interceptor;

/**
 * Sees each chunk of a connection's traffic. A request chunk comes with the request's chain, a
 * response chunk with the response's chain, and the interceptor hands the chunk on through it,
 * or keeps it back.
 */
public interface Interceptor {

	void intercept(RequestChain request, ChainPacket chunk);

	void intercept(ResponseChain response, ChainPacket chunk);

	/** The request has ended. */
	void onRequestFinished(Request request);

	/** The response has ended. */
	void onResponseFinished(Response response);
}
