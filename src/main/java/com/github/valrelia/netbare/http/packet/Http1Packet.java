package com.github.valrelia.netbare.http.packet;

import com.github.valrelia.netbare.interceptor.ChainPacket;

import java.nio.ByteBuffer;

/**
 * An HTTP/1 packet as the interceptors and plugins see it: a request line, status line, header
 * block or piece of body.
 */
public abstract class Http1Packet extends HttpPacket implements ChainPacket {

	/**
	 * The packet's bytes, from position to limit.
	 */
	public ByteBuffer buffer() {
		return getBuffer();
	}

	/**
	 * The number of bytes the packet holds.
	 */
	public int size() {
		return buffer().remaining();
	}
}
