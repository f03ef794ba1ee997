package com.github.valrelia.netbare.http;

import com.github.valrelia.netbare.pipeline.ResponseEvent;

import java.io.OutputStream;

/**
 * The response of one HTTP/2 stream. Packets written to it go to the client side of the
 * connection.
 */
public class Http2Response extends Http2StreamSide implements ResponseEvent {

	public Http2Response(Http2StreamContext context, OutputStream output) {
		super(context, output);
	}
}
