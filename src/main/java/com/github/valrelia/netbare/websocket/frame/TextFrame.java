package com.github.valrelia.netbare.websocket.frame;

import java.nio.charset.StandardCharsets;

/**
 * A text frame.
 */
public class TextFrame extends WebSocketFrame {

	/** The text. */
	public final String text;

	public TextFrame(String text) {
		super(text.getBytes(StandardCharsets.UTF_8));
		this.text = text;
	}
}
