package com.github.valrelia.netbare.interceptor;

import java.nio.ByteBuffer;

/**
 * A chunk of raw bytes of a connection, as it is handed along the chain.
 */
public class ByteChunk implements ChainPacket {

	/** The bytes. */
	public final ByteBuffer buffer;

	public ByteChunk(ByteBuffer buffer) {
		this.buffer = buffer;
	}
}
