package com.github.valrelia.netbare.pipeline;

import java.nio.ByteBuffer;

/**
 * A unit of data passed along the capture pipeline.
 */
public interface Packet {

	/**
	 * The bytes of this packet, from position() to limit().
	 */
	ByteBuffer getBuffer();
}
