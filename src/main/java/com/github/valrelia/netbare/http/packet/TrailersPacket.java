package com.github.valrelia.netbare.http.packet;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The trailer fields sent after a body.
 */
public class TrailersPacket extends HttpPacket {

	public final List<HttpHeader> headers;

	public TrailersPacket(List<HttpHeader> headers) {
		this.headers = headers;
	}

	@Override
	public ByteBuffer getBuffer() {
		return HeaderLines.toBuffer(headers);
	}
}
