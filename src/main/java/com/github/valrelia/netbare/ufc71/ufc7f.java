package com.github.valrelia.netbare.ufc71;

/**
 * Makes the interceptor that one connection uses.
 */
public interface ufc7f {

	ufc7e ﱰ();
}
