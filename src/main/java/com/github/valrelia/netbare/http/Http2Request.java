package com.github.valrelia.netbare.http;

import com.github.valrelia.netbare.http.packet.HttpPacket;
import com.github.valrelia.netbare.pipeline.PacketSink;
import com.github.valrelia.netbare.pipeline.RequestEvent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The request of one HTTP/2 stream. Packets written to it go to the server side of the
 * connection.
 */
public class Http2Request implements RequestEvent, PacketSink<Http2StreamContext, HttpPacket, HttpPacket> {

	private final Http2StreamContext context;
	private final OutputStream output;

	public Http2Request(Http2StreamContext context, OutputStream output) {
		this.context = context;
		this.output = output;
	}

	@Override
	public Http2StreamContext getContext() {
		return context;
	}

	@Override
	public void write(HttpPacket packet) throws IOException {
		Http2Response.copy(packet.getBuffer(), output);
	}
}
