package com.github.valrelia.netbare.http;

import com.github.valrelia.netbare.http.packet.HttpPacket;
import com.github.valrelia.netbare.pipeline.PacketSink;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * One side of an HTTP/2 stream (Http2Request, Http2Response): packets written to it go to that side's output.
 */
public abstract class Http2StreamSide implements PacketSink<Http2StreamContext, HttpPacket, HttpPacket> {

	private final Http2StreamContext context;
	private final OutputStream output;

	Http2StreamSide(Http2StreamContext context, OutputStream output) {
		this.context = context;
		this.output = output;
	}

	@Override
	public Http2StreamContext getContext() {
		return context;
	}

	// Writes the remaining bytes of the packet's buffer without moving its position.
	@Override
	public void write(HttpPacket packet) throws IOException {
		ByteBuffer bytes = packet.getBuffer().duplicate();
		byte[] chunk = new byte[bytes.remaining()];
		bytes.get(chunk);
		output.write(chunk);
		output.flush();
	}
}
