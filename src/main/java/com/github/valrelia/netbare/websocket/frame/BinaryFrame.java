package com.github.valrelia.netbare.websocket.frame;

/**
 * A binary frame.
 */
public class BinaryFrame extends WebSocketFrame {

	public BinaryFrame(byte[] payload) {
		super(payload);
	}
}
