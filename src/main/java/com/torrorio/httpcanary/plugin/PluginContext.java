/*
 * Holds the process-wide Application passed to setApplication, and a label string that is built
 * once, when the class loads, by XOR-decoding a fixed short array with one key.
 */
package com.torrorio.httpcanary.plugin;

import android.app.Application;

public final class PluginContext {

    private static Application application;

    private static short[] encodedChars = new short[]{4651, 4660, 4650, 4660, 4650};

    public static final String label;

    /**
     * Each output char is the array element at the same offset XORed with base, so the result has
     * end - start chars.
     */
    private static String decode(int start, int end, int base) {
        char[] dstBuf = new char[end - start];
        for (int idx = 0; idx < end - start; idx ++) {
            dstBuf[idx] = (char) (encodedChars[start + idx] ^ base);
        }
        return new String(dstBuf);
    }

    static {
        // Static initializers run in source order, so this block must stay below the array
        // initializer, or decode would read a null array.
        label = decode(0, 5, 4634);
    }

    public static void setApplication(Application application) {
        PluginContext.application = application;
    }
}
