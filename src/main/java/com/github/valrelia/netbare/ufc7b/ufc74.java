package com.github.valrelia.netbare.ufc7b;

import com.github.valrelia.netbare.ufc71.ufc7f;

/**
 * Makes the WebSocket interceptor that one session uses.
 */
public interface ufc74 extends ufc7f {

	@Override
	ufc73 ﱰ();
}
