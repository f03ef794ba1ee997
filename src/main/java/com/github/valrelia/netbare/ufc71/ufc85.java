package com.github.valrelia.netbare.ufc71;

import com.github.valrelia.netbare.ufc74.ufc74;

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

	/** The IP address it comes from, or null. */
	String ﱴ();

	/** The port it comes from. */
	int ﱵ();

	/** The transport protocol it comes over. */
	ufc74 ﱶ();
}
