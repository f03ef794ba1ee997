package com.github.valrelia.netbare.http.packet;

import com.github.valrelia.netbare.http.HttpProtocol;

import java.nio.ByteBuffer;

/**
 * The status line of an HTTP/1 response: protocol, status code and reason phrase.
 */
public class Http1StatusLinePacket extends Http1Packet {

	public HttpProtocol protocol;
	public int code;
	public String reason;

	public Http1StatusLinePacket(HttpProtocol protocol, int code, String reason) {
		this.protocol = protocol;
		this.code = code;
		this.reason = reason;
	}

	@Override
	public ByteBuffer getBuffer() {
		return new StatusLinePacket(protocol, code, reason).getBuffer();
	}

	/**
	 * Edits a copy of a status line; the line given stays as it is.
	 */
	public static final class Editor {

		public final Http1StatusLinePacket packet;

		// The second argument carries nothing.
		public Editor(Http1StatusLinePacket line, byte unused) {
			this.packet = new Http1StatusLinePacket(line.protocol, line.code, line.reason);
		}
	}
}
