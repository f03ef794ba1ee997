package com.torrorio.common.util;

/**
 * Number parsing that answers a default instead of throwing on null or malformed text.
 */
public final class IntParser {

	private IntParser() {
	}

	public static int parseInt(String s, int defaultValue) {
		if (s == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Answers 0 when the text is not a number.
	 */
	public static long parseLong(String s) {
		if (s == null) {
			return 0L;
		}
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	/**
	 * Answers 0 when the text is not a number.
	 */
	public static float parseFloat(String s) {
		if (s == null) {
			return 0f;
		}
		try {
			return Float.parseFloat(s.trim());
		} catch (NumberFormatException e) {
			return 0f;
		}
	}

}
