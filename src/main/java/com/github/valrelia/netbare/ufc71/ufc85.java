package com.github.valrelia.netbare.ufc71;

/**
 * A response, as interceptors see it; also what they are told when it has ended.
 */
public interface ufc85 {

	/** The id of the exchange. */
	String ﱰ();

	/** The uid of the app whose request it answers. */
	int ﱲ();

	/** The host it comes from. */
	String ﱳ();
}
