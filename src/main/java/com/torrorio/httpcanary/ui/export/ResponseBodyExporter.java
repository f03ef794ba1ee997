package com.torrorio.httpcanary.ui.export;

import android.app.Activity;

import com.torrorio.httpcanary.ui.capture.ChunkListAdapter.ChunkItem;
import com.httpcanary.pro.R;

import java.util.List;

public final class ResponseBodyExporter extends BodyExporter {
    private static short[] encoded = {-7152, -7147};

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
        // Only chunks whose type is 1 (received) are exported; this is the counterpart of type 0 in
        // RequestBodyExporter.
        return 1 == chunk.type;
    }

    @Override
    protected final String fileName(int idx) {
        // The name is a fixed prefix plus the index within the filtered list.
        return decode(0, 2, -7067) + idx;
    }

    public ResponseBodyExporter(Activity activity, List<ChunkItem> list) {
        super(activity, R.string.str03c9, list);
    }
}
