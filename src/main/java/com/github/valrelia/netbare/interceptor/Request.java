package com.github.valrelia.netbare.interceptor;

import com.github.valrelia.netbare.ip.Protocol;

/**
 * A request, as interceptors see it; also what they are told when it has ended.
 */
public interface Request {

	/** The id of the exchange. */
	String getId();

	/** The uid of the app that sent it. */
	int getUid();

	/** The host it is sent to. */
	String getHost();

	/** The IP address it is sent to, or null. */
	String getIp();

	/** The port it is sent to. */
	int getPort();

	/** The transport protocol it goes over. */
	Protocol getProtocol();
}
