/*
 * Copies text to the system clipboard as plain-text ClipData. It fetches the ClipboardManager from
 * the application instance once and caches it for later calls.
 */
package com.torrorio.httpcanary.utils;

import android.content.ClipData;
import android.content.ClipboardManager;

import com.torrorio.httpcanary.App;

public final class ClipboardUtils {
    private static volatile ClipboardManager manager;
    private static short[] encoded = {-9706, -9703, -9700, -9723, -9705, -9702, -9708, -9721, -9711, -2019, -2015, -2015,
            -2011, -2026, -1996, -1989, -1996, -2009, -2004};

    // XOR-decodes a slice of the encoded table
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int j = 0; j < end - start; j++) {
            chars[j] = (char) (encoded[start + j] ^ key);
        }
        return new String(chars);
    }

    public static boolean copyToClipboard(CharSequence content) {
        // Double-checked locking: the field is volatile, so a reference set inside the lock is
        // seen by other threads, and the lock stops concurrent first calls from racing.
        if (manager == null) {
            synchronized (ClipboardUtils.class) {
                if (manager == null) {
                    manager = (ClipboardManager) App.getInstance()
                            .getSystemService(decode(0, 9, -9611));
                }
            }
        }
        // If the lookup returned null, the call reports false and the field stays null, so the
        // next call tries the lookup again.
        if (manager == null) {
            return false;
        }
        // The label is a fixed decoded string; content is passed through unchanged.
        manager.setPrimaryClip(ClipData.newPlainText(decode(9, 19, -1963), content));
        return true;
    }
}
