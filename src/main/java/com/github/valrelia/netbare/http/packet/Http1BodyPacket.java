package com.github.valrelia.netbare.http.packet;

import java.nio.ByteBuffer;

/**
 * A piece of an HTTP/1 body.
 */
public class Http1BodyPacket extends Http1Packet {

	private final ByteBuffer buffer;

	public Http1BodyPacket(byte[] body) {
		this.buffer = ByteBuffer.wrap(body);
	}

	// A view of its own each time, so that reading one never moves the packet's position.
	@Override
	public ByteBuffer getBuffer() {
		return buffer.duplicate();
	}
}
