package com.github.valrelia.netbare.http.packet;

import java.nio.ByteBuffer;

/**
 * Raw bytes of a message, such as a piece of a body or a whole frame.
 */
public class BufferPacket extends HttpPacket {

	private final ByteBuffer buffer;

	public BufferPacket(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public ByteBuffer getBuffer() {
		return buffer;
	}
}
