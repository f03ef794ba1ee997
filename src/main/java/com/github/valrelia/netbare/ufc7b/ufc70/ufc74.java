package com.github.valrelia.netbare.ufc7b.ufc70;

/**
 * A pong frame.
 */
public class ufc74 extends ufc72 {

	public ufc74(byte[] payload) {
		super(payload);
	}
}
