/*
 * Computes a hex digest of a file or a byte array with a MessageDigest whose algorithm name is
 * decoded from the table. The file path maps the whole file read-only, feeds the mapping to the
 * digest and renders the result with toHex. The byte-array path renders with Integer.toHexString
 * plus a one-character pad. Both return null when the algorithm is unavailable.
 */
package com.torrorio.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtils {

	private static short[] encoded = {-4109, -58, -49, -66};

	private static String decode(int start, int end, int key) {
		char[] arr = new char[end - start];
		for (int i = 0; i < end - start; ++i) {
			arr[i] = (char) (encoded[start + i] ^ key);
		}
		return new String(arr);
	}

	public static String computeFileHash(File file) throws IOException {
		byte[] hashData = null;
		MessageDigest digest = getMessageDigest();
		if (digest == null) {
			return null;
		}
		FileInputStream fin = new FileInputStream(file);
		FileChannel fileChannel = fin.getChannel();
		try {
			// Maps from offset 0 for file.length() bytes; FileChannel.map rejects sizes above
			// Integer.MAX_VALUE.
			MappedByteBuffer mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
			digest.update(mappedByteBuffer);
		} finally {
			// The channel and the stream are closed even if map or update throws.
			fileChannel.close();
			fin.close();
		}
		hashData = digest.digest();
		if (hashData == null) {
			return null;
		}
		return toHex(hashData, hashData.length);
	}

	public static String computeHash(byte[] data) {
		MessageDigest digest = getMessageDigest();
		if (digest == null) {
			return null;
		}
		byte[] bytes = digest.digest(data);
		if (bytes == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking turns the signed byte into 0..255: (byte) 0xF0 is -16 and becomes 240.
			int hex = b & 255;
			// Integer.toHexString gives one digit below 16 (0x0A gives "a"), so a decoded
			// one-character prefix comes first to keep two characters per byte.
			if (hex < 16) {
				sb.append(decode(0, 1, -4157));
			}
			sb.append(Integer.toHexString(hex));
		}
		return sb.toString();
	}

	private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	/**
	 * length is the number of bytes converted from the start. For example, byte 0xAB yields
	 * 'a' then 'b'.
	 */
	private static String toHex(byte[] digest, int length) {
		StringBuilder sb = new StringBuilder((length + 0) * 2);
		for (int i = 0; i < length + 0; i++) {
			byte b = digest[i];
			// Masking before the shift keeps the index within 0..15 despite sign extension: for b
			// = -85, b & 0xF0 is 0xA0 and the shift gives 10.
			char high = HEX_DIGITS[(b & 0xF0) >> 4];
			char low = HEX_DIGITS[b & 0xF];
			sb.append(high);
			sb.append(low);
		}
		return sb.toString();
	}

	private static MessageDigest getMessageDigest() {
		// A new instance per call means no digest state carries between calls; a provider without
		// the algorithm yields null.
		try {
			return MessageDigest.getInstance(decode(1, 4, -117));
		} catch (NoSuchAlgorithmException ignore) {
		}
		return null;
	}

}
