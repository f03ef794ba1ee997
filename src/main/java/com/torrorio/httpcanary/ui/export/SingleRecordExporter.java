/*
 * Exports the body of a single chunk. The chunk is wrapped in a one-element list, so
 * BodyExporter's loop runs at most once, and fileName ignores its index and returns a fixed
 * decoded name.
 */
package com.torrorio.httpcanary.ui.export;

import android.app.Activity;

import com.torrorio.httpcanary.ui.capture.ChunkListAdapter.ChunkItem;
import com.httpcanary.pro.R;

import java.util.Collections;

public final class SingleRecordExporter extends BodyExporter {
    private static short[] encoded = {-5693, -5666, -5681, -5689};

    // XOR-decodes a slice of the encoded table
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int j = 0; j < end - start; j++) {
            chars[j] = (char) (encoded[start + j] ^ key);
        }
        return new String(chars);
    }

    @Override
    protected final boolean isIncluded(ChunkItem chunk) {
        return true;
    }

    @Override
    protected final String fileName(int unused) {
        // Only one file can be written per export, so this fixed name never repeats within one
        // call.
        return decode(0, 4, -5718);
    }

    public SingleRecordExporter(Activity activity, ChunkItem chunk) {
        // The singleton list is immutable, which is enough because BodyExporter only reads its
        // records.
        super(activity, R.string.str03c8, Collections.singletonList(chunk));
    }
}
