/*
 * Formats a past timestamp relative to the current time, picking one of four forms by how much
 * time has elapsed.
 */
package com.torrorio.httpcanary.utils;

import android.content.Context;

import com.torrorio.common.util.DateUtils;
import com.httpcanary.pro.R;

public final class TimeFormatter {
    private static short[] encoded = {-6954, -6954, -7004, -6925, -6925, -7004, -6931, -6931};

    // XOR-decodes a slice of the encoded table
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int j = 0; j < end - start; j++) {
            chars[j] = (char) (encoded[start + j] ^ key);
        }
        return new String(chars);
    }

    public static String formatRelativeTime(Context context, long timestamp) {
        long elapsed = System.currentTimeMillis() - timestamp;
        // Up to one hour uses a fixed decoded pattern. A future timestamp gives a negative elapsed
        // value and also lands here.
        if (elapsed <= 60 * 60 * 1000L) {
            return DateUtils.formatMillis(decode(0, 8, -7010), timestamp);
        }
        if (elapsed <= 24 * 60 * 60 * 1000L) {
            // Integer division truncates: 150 minutes is 9,000,000 ms / 3,600,000, giving 2 hours.
            // Values here range from 1 to 24.
            int hours = (int) (elapsed / (60 * 60 * 1000L));
            return String.format(context.getString(R.string.str0188), hours);
        }
        if (elapsed <= 7 * 24 * 60 * 60 * 1000L) {
            // Truncates too: 36 hours gives 1 day, and exactly 7 days gives 7.
            int days = (int) (elapsed / (24 * 60 * 60 * 1000L));
            return String.format(context.getString(R.string.str0187), days);
        }
        // Anything older than a week uses a localised pattern taken from resources.
        return DateUtils.formatMillis(context.getString(R.string.str0186), timestamp);
    }
}
