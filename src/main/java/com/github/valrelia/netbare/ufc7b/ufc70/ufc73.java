package com.github.valrelia.netbare.ufc7b.ufc70;

/**
 * A ping frame.
 */
public class ufc73 extends ufc72 {

	public ufc73(byte[] payload) {
		super(payload);
	}
}
