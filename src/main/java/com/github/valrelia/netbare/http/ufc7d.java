package com.github.valrelia.netbare.http;

import com.github.valrelia.netbare.ufc71.ufc70_2;
import com.github.valrelia.netbare.ufc71.ufc71_2;
import com.github.valrelia.netbare.ufc71.ufc7c;
import com.github.valrelia.netbare.ufc71.ufc84;
import com.github.valrelia.netbare.ufc71.ufc85;

/**
 * Sees each HTTP packet of a connection. A request packet comes with a {@link ufc87} chain, a
 * response packet with a {@link ufc89} chain, and the interceptor hands the packet on through it,
 * or keeps it back.
 */
public interface ufc7d {

	void ﱰ(ufc70_2 request, ufc7c packet);

	void ﱰ(ufc71_2 response, ufc7c packet);

	/** The request has ended. */
	void ﱰ(ufc84 request);

	/** The response has ended. */
	void ﱰ(ufc85 response);
}
