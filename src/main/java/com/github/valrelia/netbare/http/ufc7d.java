package com.github.valrelia.netbare.http;

import com.github.valrelia.netbare.interceptor.RequestChain;
import com.github.valrelia.netbare.interceptor.ResponseChain;
import com.github.valrelia.netbare.interceptor.ChainPacket;
import com.github.valrelia.netbare.interceptor.Request;
import com.github.valrelia.netbare.interceptor.Response;

/**
 * Sees each HTTP packet of a connection. A request packet comes with a {@link ufc87} chain, a
 * response packet with a {@link ufc89} chain, and the interceptor hands the packet on through it,
 * or keeps it back.
 */
public interface ufc7d {

	void ﱰ(RequestChain request, ChainPacket packet);

	void ﱰ(ResponseChain response, ChainPacket packet);

	/** The request has ended. */
	void ﱰ(Request request);

	/** The response has ended. */
	void ﱰ(Response response);
}
