package com.github.valrelia.netbare.http.packet;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The header block of a request or a response, in the order received.
 */
public class HeadersPacket extends HttpPacket {

	public final List<HttpHeader> headers;

	public HeadersPacket(List<HttpHeader> headers) {
		this.headers = headers;
	}

	@Override
	public ByteBuffer getBuffer() {
		return HeaderLines.toBuffer(headers);
	}
}
