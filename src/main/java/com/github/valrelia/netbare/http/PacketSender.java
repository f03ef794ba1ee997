package com.github.valrelia.netbare.http;

import com.github.valrelia.netbare.http.packet.Http1Packet;

/**
 * Where a plugin sends the packets of a request or response it has seen, changed or made.
 */
public interface PacketSender {

	/**
	 * Sends a packet on; last is true for the packet that ends the message.
	 */
	void send(Http1Packet packet, boolean last);
}
