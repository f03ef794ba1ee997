package com.github.valrelia.netbare.ufc71;

/**
 * Sees each chunk of a connection's traffic. A request chunk comes with the request's chain, a
 * response chunk with the response's chain, and the interceptor hands the chunk on through it,
 * or keeps it back.
 */
public interface ufc7e {

	void ﱰ(ufc70_2 request, ufc7c chunk);

	void ﱰ(ufc71_2 response, ufc7c chunk);

	/** The request has ended. */
	void ﱰ(ufc84 request);

	/** The response has ended. */
	void ﱰ(ufc85 response);
}
