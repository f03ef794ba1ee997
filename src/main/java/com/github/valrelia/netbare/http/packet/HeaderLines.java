package com.github.valrelia.netbare.http.packet;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

// Writes header fields as HTTP/1 text: "name: value" lines, closed by an empty line.
final class HeaderLines {

	private HeaderLines() {
	}

	static ByteBuffer toBuffer(List<HttpHeader> headers) {
		StringBuilder sb = new StringBuilder();
		for (HttpHeader header : headers) {
			sb.append(header.name).append(": ").append(header.value).append("\r\n");
		}
		sb.append("\r\n");
		return ByteBuffer.wrap(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
	}
}
