/*
 * Formats dates as text with SimpleDateFormat and the default locale. Every public method ends in
 * formatDate, after turning the current time or a millisecond count into a Date. The pattern
 * constants are built once at class load by XOR-ing slices of the encoded table with a
 * per-constant key.
 */
package com.torrorio.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {

	/**
	 * Code units for all the pattern constants, laid end to end; each constant reads its own
	 * half-open index range.
	 */
	private static short[] encoded = {360, 360, 360, 360, 316, 348, 348, 316, 373, 373, 305, 345, 345, 299, 380, 380, 299, 354, 354, 334, 334, 334, 334, 282, 378, 378, 282, 339, 339, 279, 383, 383, 269, 346, 346, 10416, 10416, 10416, 10416, 10468, 10372, 10372, 10468, 10413, 10413, 1955, 1955, 2001, 1926, 1926, 2001, 1944, 1944, 3210, 3210, 3210, 3210, 3262, 3262, 3223, 3223, 3259, 3259, 3230, 3230, 3200, 3200, 6027, 6027, 6027, 6027, 6111, 6079, 6079, 6111, 6038, 6038, 6101, 6054, 6101, 6074, 6074, 6088, 6047, 6047, 6088, 6017, 6017, 6056, 1411, 1411, 1411, 1411, 1495, 1463, 1463, 1495, 1438, 1438, 1498, 1458, 1458, 1472, 1431, 1431, 1472, 1417, 1417, 1492, 1449, 1449, 1449, 787, 787, 865, 822, 822};

	/**
	 * Builds a string from encoded[start, end) by XOR-ing each entry with key and narrowing the
	 * result to char, so the length is end - start; decode(0, 19, ...) yields 19 characters.
	 */
	private static String decode(int start, int end, int key) {
		char[] arr = new char[end - start];
		for (int i = 0; i < end - start; ++i) {
			arr[i] = (char) (encoded[start + i] ^ key);
		}
		return new String(arr);
	}

	/**
	 * These initializers depend on encoded being set already, and static initializers run in
	 * textual order, so the table must stay above them.
	 */
	public static final String DEFAULT_PATTERN = decode(0, 19, 273);
	public static final String PATTERN_1 = decode(19, 35, 311);
	public static final String PATTERN_2 = decode(35, 45, 10441);
	public static final String PATTERN_3 = decode(45, 53, 2027);
	public static final String PATTERN_4 = decode(53, 67, 3315);
	public static final String PATTERN_5 = decode(67, 89, 6130);
	public static final String PATTERN_6 = decode(89, 112, 1530);
	public static final String PATTERN_7 = decode(112, 117, 859);

	public static String formatDefault() {
		return formatCurrent(DEFAULT_PATTERN);
	}

	public static String formatCurrent(String pattern) {
		return formatDate(pattern, new Date());
	}

	/**
	 * millis counts from the epoch, as Date(long) reads it.
	 */
	public static String formatMillis(String pattern, long millis) {
		return formatDate(pattern, new Date(millis));
	}

	/**
	 * A fresh SimpleDateFormat is made per call, so callers share no formatter state; a pattern it
	 * cannot parse makes the constructor throw IllegalArgumentException.
	 */
	public static String formatDate(String pattern, Date date) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
		return format.format(date);
	}

}
