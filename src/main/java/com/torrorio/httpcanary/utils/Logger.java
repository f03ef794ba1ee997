/*
 * Gates logging behind a static enabled flag that starts false; while it is false, every method
 * returns at once. When enabled, logError sends a non-null Throwable to Log.wtf under a fixed tag.
 */
package com.torrorio.httpcanary.utils;

import android.util.Log;

public final class Logger {
    private static short[] encoded = {1648, 1612, 1612, 1608, 1659, 1625, 1622, 1625, 1610, 1601};

    private static boolean enabled = false;

    /**
     * Static fields initialise in textual order, so encoded must stay declared above this line for
     * decode to find it.
     */
    private static final String tag = decode(0, 10, 1592);

    // XOR-decodes a slice of the encoded table
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int j = 0; j < end - start; j++) {
            chars[j] = (char) (encoded[start + j] ^ key);
        }
        return new String(chars);
    }

    public static void debug(String msg) {
        if (!enabled) {
            return;
        }
        if (msg == null) {
        }
    }

    public static void logError(Throwable t) {
        if (!enabled) {
            return;
        }
        if (t == null) {
            return;
        }
        Log.wtf(tag, t);
    }

    public static void info(String msg) {
        if (!enabled) {
            return;
        }
        if (msg == null) {
        }
    }

    public static void warn(String msg) {
        if (!enabled) {
            return;
        }
        if (msg == null) {
        }
    }
}
