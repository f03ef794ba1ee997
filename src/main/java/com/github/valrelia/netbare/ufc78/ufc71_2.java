package com.github.valrelia.netbare.ufc78;

import com.github.valrelia.netbare.ufc74.ufc74;

/**
 * One captured connection: its transport protocol, the server's address and port, and its id.
 */
public final class ufc71_2 {

	public final ufc74 protocol;
	public final String ip;
	public final int port;
	public final String id;
	/** The uid of the app whose connection it is; set by the device that carries it. */
	public int uid;

	private ufc71_2(ufc74 protocol, String ip, int port, String id) {
		this.protocol = protocol;
		this.ip = ip;
		this.port = port;
		this.id = id;
	}

	public static ufc71_2 ﱰ(ufc74 protocol, String ip, int port, String id) {
		return new ufc71_2(protocol, ip, port, id);
	}
}
