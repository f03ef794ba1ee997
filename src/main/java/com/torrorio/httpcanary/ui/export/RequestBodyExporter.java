package com.torrorio.httpcanary.ui.export;

import android.app.Activity;

import com.torrorio.httpcanary.ui.capture.ChunkListAdapter.ChunkItem;
import com.httpcanary.pro.R;

import java.util.List;

public final class RequestBodyExporter extends BodyExporter {
    private static short[] encoded = {-4697, -4692, -4684, -4691};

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
        // Only chunks whose type is 0 (sent, the request side) are exported here; type 1 chunks go
        // to ResponseBodyExporter instead.
        return 0 == chunk.type;
    }

    @Override
    protected final String fileName(int i) {
        // The index i counts only the included chunks, so names run 0, 1, 2 over the filtered
        // list.
        return decode(0, 4, -4669) + i;
    }

    public RequestBodyExporter(Activity activity, List<ChunkItem> list) {
        super(activity, R.string.str03c7, list);
    }
}
