package com.github.valrelia.netbare.http2;

/**
 * The frame types of HTTP/2 (RFC 7540, section 6) with their type codes.
 */
enum FrameType {
	DATA(0x0),
	HEADERS(0x1),
	PRIORITY(0x2),
	RST_STREAM(0x3),
	SETTINGS(0x4),
	PUSH_PROMISE(0x5),
	PING(0x6),
	GOAWAY(0x7),
	WINDOW_UPDATE(0x8),
	CONTINUATION(0x9);

	private final byte type;

	FrameType(int type) {
		this.type = (byte) type;
	}

	byte get() {
		return type;
	}

	/**
	 * The type with the given code, or null for a code HTTP/2 does not define.
	 */
	static FrameType parse(byte type) {
		for (FrameType value : values()) {
			if (value.type == type) {
				return value;
			}
		}
		return null;
	}
}
