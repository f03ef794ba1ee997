package com.github.valrelia.netbare.http;

import com.github.valrelia.netbare.http.packet.HttpPacket;
import com.github.valrelia.netbare.pipeline.PacketSink;
import com.github.valrelia.netbare.pipeline.ResponseEvent;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The response of one HTTP/2 stream. Packets written to it go to the client side of the
 * connection.
 */
public class Http2Response implements ResponseEvent, PacketSink<Http2StreamContext, HttpPacket, HttpPacket> {

	private final Http2StreamContext context;
	private final OutputStream output;

	public Http2Response(Http2StreamContext context, OutputStream output) {
		this.context = context;
		this.output = output;
	}

	@Override
	public Http2StreamContext getContext() {
		return context;
	}

	@Override
	public void write(HttpPacket packet) throws IOException {
		copy(packet.getBuffer(), output);
	}

	// Writes the remaining bytes of buffer without moving its position.
	static void copy(ByteBuffer buffer, OutputStream output) throws IOException {
		ByteBuffer bytes = buffer.duplicate();
		byte[] chunk = new byte[bytes.remaining()];
		bytes.get(chunk);
		output.write(chunk);
		output.flush();
	}
}
