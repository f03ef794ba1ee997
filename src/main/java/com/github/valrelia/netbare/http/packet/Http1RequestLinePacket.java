package com.github.valrelia.netbare.http.packet;

import com.github.valrelia.netbare.http.HttpMethod;
import com.github.valrelia.netbare.http.HttpProtocol;

import java.nio.ByteBuffer;

/**
 * The request line of an HTTP/1 request: method, path and protocol.
 */
public class Http1RequestLinePacket extends Http1Packet {

	private final RequestLinePacket line;

	public Http1RequestLinePacket(HttpMethod method, HttpProtocol protocol, String path) {
		this.line = new RequestLinePacket(method, path, protocol);
	}

	@Override
	public ByteBuffer getBuffer() {
		return line.getBuffer();
	}
}
