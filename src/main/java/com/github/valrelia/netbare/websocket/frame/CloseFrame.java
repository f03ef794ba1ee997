package com.github.valrelia.netbare.websocket.frame;

/**
 * A close frame: its payload is the 16-bit close code and the reason.
 */
public class CloseFrame extends WebSocketFrame {

	public CloseFrame(byte[] payload) {
		super(payload);
	}
}
