package com.torrorio.common.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 for certificates (PEM bodies), licence tokens and HTTP basic credentials.
 */
public final class StringCodec {

	private StringCodec() {
	}

	/**
	 * Line-wrapped Base64, as a PEM body needs.
	 */
	public static byte[] encode(byte[] data) {
		return Base64.encode(data, Base64.DEFAULT);
	}

	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}

	/**
	 * UTF-8 bytes of the text in Base64 on a single line, as in an Authorization header.
	 */
	public static String encodeBase64(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

}
