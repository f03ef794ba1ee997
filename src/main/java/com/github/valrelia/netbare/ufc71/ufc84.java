package com.github.valrelia.netbare.ufc71;

/**
 * A request, as interceptors see it; also what they are told when it has ended.
 */
public interface ufc84 {

	/** The id of the exchange. */
	String ﱰ();

	/** The uid of the app that sent it. */
	int ﱲ();

	/** The host it is sent to. */
	String ﱳ();
}
