package com.github.valrelia.netbare.websocket.frame;

/**
 * A pong frame.
 */
public class PongFrame extends WebSocketFrame {

	public PongFrame(byte[] payload) {
		super(payload);
	}
}
