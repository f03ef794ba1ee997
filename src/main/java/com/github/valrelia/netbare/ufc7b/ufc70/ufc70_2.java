package com.github.valrelia.netbare.ufc7b.ufc70;

/**
 * A binary frame.
 */
public class ufc70_2 extends ufc72 {

	public ufc70_2(byte[] payload) {
		super(payload);
	}
}
