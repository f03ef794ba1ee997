package com.github.valrelia.netbare.net;

import com.github.valrelia.netbare.ip.Protocol;

/**
 * One captured connection: its transport protocol, the server's address and port, and its id.
 */
public final class ConnectionInfo {

	public final Protocol protocol;
	public final String ip;
	public final int port;
	public final String id;
	/** The uid of the app whose connection it is; set by the device that carries it. */
	public int uid;

	private ConnectionInfo(Protocol protocol, String ip, int port, String id) {
		this.protocol = protocol;
		this.ip = ip;
		this.port = port;
		this.id = id;
	}

	public static ConnectionInfo create(Protocol protocol, String ip, int port, String id) {
		return new ConnectionInfo(protocol, ip, port, id);
	}
}
