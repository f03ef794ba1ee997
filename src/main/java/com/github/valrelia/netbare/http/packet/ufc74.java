package com.github.valrelia.netbare.http.packet;

import com.github.valrelia.netbare.http.HttpProtocol;

import java.nio.ByteBuffer;

/**
 * The status line of an HTTP/1 response: protocol, status code and reason phrase.
 */
public class ufc74 extends ufc71_2 {

	public HttpProtocol ﱰ;
	public int ﱱ;
	public String ﱲ;

	public ufc74(HttpProtocol protocol, int code, String reason) {
		this.ﱰ = protocol;
		this.ﱱ = code;
		this.ﱲ = reason;
	}

	@Override
	public ByteBuffer getBuffer() {
		return new StatusLinePacket(ﱰ, ﱱ, ﱲ).getBuffer();
	}

	/**
	 * Edits a copy of a status line; the line given stays as it is.
	 */
	public static final class ufc70_2 {

		public final ufc74 ﱰ;

		// The second argument carries nothing.
		public ufc70_2(ufc74 line, byte unused) {
			this.ﱰ = new ufc74(line.ﱰ, line.ﱱ, line.ﱲ);
		}
	}
}
