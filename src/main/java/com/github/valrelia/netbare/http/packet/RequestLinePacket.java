package com.github.valrelia.netbare.http.packet;

import com.github.valrelia.netbare.http.HttpMethod;
import com.github.valrelia.netbare.http.HttpProtocol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The start line of a request: method, request target and protocol.
 */
public class RequestLinePacket extends HttpPacket {

	public final HttpMethod method;
	public final String url;
	public final HttpProtocol protocol;

	public RequestLinePacket(HttpMethod method, String url, HttpProtocol protocol) {
		this.method = method;
		this.url = url;
		this.protocol = protocol;
	}

	@Override
	public ByteBuffer getBuffer() {
		String line = method.name() + " " + url + " " + protocol + "\r\n";
		return ByteBuffer.wrap(line.getBytes(StandardCharsets.ISO_8859_1));
	}
}
