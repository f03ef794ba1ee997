package com.github.valrelia.netbare.http;

import com.github.valrelia.netbare.connection.Http2Connection;

/**
 * What the request and the response of one stream share: the connection, the stream and the
 * end-of-stream flags of each side.
 */
public final class Http2StreamContext {

	public final Http2Connection connection;
	public final Http2Stream stream;
	public final StreamFlags streamFlags;

	public Http2StreamContext(Http2Connection connection, Http2Stream stream) {
		this.connection = connection;
		this.stream = stream;
		this.streamFlags = new StreamFlags();
	}

	public boolean isHttps() {
		return connection.isHttps();
	}

	public String getAuthority() {
		return connection.getAuthority();
	}

	/**
	 * Whether the frames written next on each side end the stream.
	 */
	public static final class StreamFlags {
		public boolean requestEndStream;
		public boolean responseEndStream;
	}
}
