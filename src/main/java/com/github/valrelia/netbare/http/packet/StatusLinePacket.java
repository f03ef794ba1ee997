package com.github.valrelia.netbare.http.packet;

import com.github.valrelia.netbare.http.HttpProtocol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The start line of a response: protocol, status code and reason phrase, which may be empty.
 */
public class StatusLinePacket extends HttpPacket {

	public final HttpProtocol protocol;
	public final int statusCode;
	public final String reason;

	public StatusLinePacket(HttpProtocol protocol, int statusCode, String reason) {
		this.protocol = protocol;
		this.statusCode = statusCode;
		this.reason = reason;
	}

	@Override
	public ByteBuffer getBuffer() {
		String line = protocol + " " + statusCode + (reason == null || reason.isEmpty() ? "" : " " + reason) + "\r\n";
		return ByteBuffer.wrap(line.getBytes(StandardCharsets.ISO_8859_1));
	}
}
