package com.github.valrelia.netbare.http2;

public final class Http2Constants {
	// Decodes the characters in [start, end) of the string table with the given key.
	private static String decrypt(int start, int end, int key) {
		char[] chars = new char[end - start];
		for (int i = 0;; i++) {
			int count = end - start;
			if (i >= count) {
				return new String(chars);
			}
			int value = encodedChars[(start + i)] ^ key;
			chars[i] = ((char) value);
		}
	}

	private static short[] encodedChars = { 3921, 3923, 3912, 3873, 3883, 3873, 3913, 3925, 3925, 3921, 3886, 3891, 3887, 3889, 3852, 3851, 3852, 3851, 3922, 3916, 3852, 3851, 3852, 3851 };

	/**
	 * encodedChars must stay declared above this field, because static initializers run in text
	 * order. getBytes() uses the platform default charset.
	 */
	public static final byte[] constantBytes = decrypt(0, 24, 3841).getBytes();
}
