package com.github.valrelia.netbare.websocket.frame;

/**
 * A ping frame.
 */
public class PingFrame extends WebSocketFrame {

	public PingFrame(byte[] payload) {
		super(payload);
	}
}
