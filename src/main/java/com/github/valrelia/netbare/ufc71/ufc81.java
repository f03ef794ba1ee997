package com.github.valrelia.netbare.ufc71;

import java.nio.ByteBuffer;

/**
 * A chunk of raw bytes of a connection, as it is handed along the chain.
 */
public class ufc81 implements ufc7c {

	/** The bytes. */
	public final ByteBuffer ﱰ;

	public ufc81(ByteBuffer buffer) {
		this.ﱰ = buffer;
	}
}
