package com.github.valrelia.netbare.ufc7b.ufc70;

import com.github.valrelia.netbare.interceptor.ChainPacket;

import java.nio.ByteBuffer;

/**
 * A WebSocket frame, as it is handed along the chain; its kind is its class.
 */
public abstract class ufc72 implements ChainPacket {

	private final byte[] payload;

	ufc72(byte[] payload) {
		this.payload = payload;
	}

	/** The frame's payload, unmasked. */
	public ByteBuffer ﱰ() {
		return ByteBuffer.wrap(payload);
	}
}
