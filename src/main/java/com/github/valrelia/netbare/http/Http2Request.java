package com.github.valrelia.netbare.http;

import com.github.valrelia.netbare.pipeline.RequestEvent;

import java.io.OutputStream;

/**
 * The request of one HTTP/2 stream. Packets written to it go to the server side of the
 * connection.
 */
public class Http2Request extends Http2StreamSide implements RequestEvent {

	public Http2Request(Http2StreamContext context, OutputStream output) {
		super(context, output);
	}
}
