package com.github.valrelia.netbare.interceptor;

import com.github.valrelia.netbare.ip.Protocol;

/**
 * A response, as interceptors see it; also what they are told when it has ended.
 */
public interface Response {

	/** The id of the exchange. */
	String getId();

	/** The uid of the app whose request it answers. */
	int getUid();

	/** The host it comes from. */
	String getHost();

	/** The IP address it comes from, or null. */
	String getIp();

	/** The port it comes from. */
	int getPort();

	/** The transport protocol it comes over. */
	Protocol getProtocol();
}
