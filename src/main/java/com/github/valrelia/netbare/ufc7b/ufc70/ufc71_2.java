package com.github.valrelia.netbare.ufc7b.ufc70;

/**
 * A close frame: its payload is the 16-bit close code and the reason.
 */
public class ufc71_2 extends ufc72 {

	public ufc71_2(byte[] payload) {
		super(payload);
	}
}
