/*
 * Matches a whole string against a regex with null input handled, and matchesDefault supplies a
 * pattern decoded from the table.
 */
package com.torrorio.common.util;

public final class RegexUtils {

	private static short[] encoded = {-3564, -3521, -3485, -3488, -3565, -3483, -3485, -3482, -3563, -3564, -3521, -3485, -3487, -3486, -3576, -3564, -3521, -3485, -3488, -3565, -3483, -3482, -3563, -3564, -3521, -3485, -3487, -3486, -3564, -3482, -3564, -3521, -3485, -3488, -3565, -3483, -3482, -3563, -3564, -3521, -3485, -3487, -3486};

	private static String decode(int start, int end, int key) {
		char[] arr = new char[end - start];
		for (int i = 0; i < end - start; ++i) {
			arr[i] = (char) (encoded[start + i] ^ key);
		}
		return new String(arr);
	}

	public static boolean matchesDefault(String arg) {
		return matchesRegex(arg, decode(0, 43, -3512));
	}

	public static boolean matchesRegex(String input, String regex) {
		if (input == null) {
			// A null input matches only a null regex.
			return regex == null;
		}
		// String.matches needs the whole input to match: "ab" does not match "a".
		return input.matches(regex);
	}

}
