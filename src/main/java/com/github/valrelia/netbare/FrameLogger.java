package com.github.valrelia.netbare;

import android.util.Log;

import com.github.valrelia.netbare.connection.Http2Connection;

/**
 * Logs the frames of one connection, each message prefixed with the connection.
 */
public class FrameLogger {

	private static final String TAG = "Http2Frames";

	private final Http2Connection connection;

	public FrameLogger(Http2Connection connection) {
		this.connection = connection;
	}

	public void log(String message) {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, connection + " " + message);
		}
	}
}
