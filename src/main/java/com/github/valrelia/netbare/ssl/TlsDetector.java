package com.github.valrelia.netbare.ssl;

import java.nio.ByteBuffer;

/**
 * Tells whether bytes start a TLS record.
 */
public final class TlsDetector {

	/** The bytes do not start a TLS record. */
	public static final int NOT_TLS = 1;
	/** A TLS record header, but fewer bytes than the record holds. */
	public static final int TLS_INCOMPLETE = 2;
	/** A whole TLS record. */
	public static final int TLS = 3;

	private static final int HEADER_LENGTH = 5;

	private TlsDetector() {
	}

	/**
	 * Reads the record header at the buffer's position without moving it: a content type from
	 * 20 to 23 (change cipher spec, alert, handshake, application data), major version 3 and a
	 * record length.
	 */
	public static int detect(ByteBuffer buffer) {
		int pos = buffer.position();
		if (buffer.remaining() < HEADER_LENGTH) {
			return NOT_TLS;
		}
		int type = buffer.get(pos) & 0xFF;
		int major = buffer.get(pos + 1) & 0xFF;
		if (type < 20 || type > 23 || major != 3) {
			return NOT_TLS;
		}
		int length = ((buffer.get(pos + 3) & 0xFF) << 8) | (buffer.get(pos + 4) & 0xFF);
		return buffer.remaining() - HEADER_LENGTH < length ? TLS_INCOMPLETE : TLS;
	}
}
