package com.github.valrelia.netbare.ufc7b.ufc70;

import java.nio.charset.StandardCharsets;

/**
 * A text frame.
 */
public class ufc76 extends ufc72 {

	/** The text. */
	public final String ﱰ;

	public ufc76(String text) {
		super(text.getBytes(StandardCharsets.UTF_8));
		this.ﱰ = text;
	}
}
