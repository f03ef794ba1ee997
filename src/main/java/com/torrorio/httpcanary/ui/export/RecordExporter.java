/*
 * Exports a whole capture record. validate first saves the TransportCaptureRecord into the output
 * directory, and only if that save succeeds does it write every chunk body, since isIncluded
 * accepts all of them.
 */
package com.torrorio.httpcanary.ui.export;

import android.app.Activity;

import com.torrorio.httpcanary.db.TransportCaptureRecord;
import com.torrorio.httpcanary.ui.capture.ChunkListAdapter.ChunkItem;
import com.httpcanary.pro.R;

import java.io.File;
import java.util.List;

public final class RecordExporter extends BodyExporter {
    private final TransportCaptureRecord record;

    @Override
    protected final boolean isIncluded(ChunkItem chunk) {
        return true;
    }

    @Override
    protected final String fileName(int idx) {
        // Files are named by plain index, such as "0" or "1", followed by the suffix BodyExporter
        // adds.
        return String.valueOf(idx);
    }

    @Override
    public final boolean validate(File outputDir) {
        // A failed save returns false before any body file is written.
        if (!record.save(outputDir, false)) {
            return false;
        }
        return super.validate(outputDir);
    }

    public RecordExporter(Activity activity, List<ChunkItem> list, TransportCaptureRecord record) {
        super(activity, R.string.str03c6, list);
        this.record = record;
    }
}
