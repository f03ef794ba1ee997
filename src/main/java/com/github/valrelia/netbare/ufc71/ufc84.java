package com.github.valrelia.netbare.ufc71;

import com.github.valrelia.netbare.ufc74.ufc74;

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

	/** The IP address it is sent to, or null. */
	String ﱴ();

	/** The port it is sent to. */
	int ﱵ();

	/** The transport protocol it goes over. */
	ufc74 ﱶ();
}
