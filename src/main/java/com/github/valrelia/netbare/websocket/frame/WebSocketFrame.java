package com.github.valrelia.netbare.websocket.frame;

import com.github.valrelia.netbare.interceptor.ChainPacket;

import java.nio.ByteBuffer;

/**
 * A WebSocket frame, as it is handed along the chain; its kind is its class.
 */
public abstract class WebSocketFrame implements ChainPacket {

	private final byte[] payload;

	WebSocketFrame(byte[] payload) {
		this.payload = payload;
	}

	/** The frame's payload, unmasked. */
	public ByteBuffer getPayload() {
		return ByteBuffer.wrap(payload);
	}
}
