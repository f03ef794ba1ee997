/*
 * Exports chunk bodies as files into a directory chosen through DirectoryAction. validate runs the
 * subclass's isIncluded over every record and collects the included bodies in order. It then
 * writes each non-empty body to outputDir, named fileName(i) plus a fixed suffix decoded from the
 * table below. Subclasses choose which chunks count and how the files are named.
 */
package com.torrorio.httpcanary.ui.export;

import android.app.Activity;

import com.torrorio.common.util.CollectionUtils;
import com.torrorio.common.util.FileUtils;
import com.torrorio.httpcanary.ui.action.item.DirectoryAction;
import com.torrorio.httpcanary.ui.capture.ChunkListAdapter.ChunkItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

abstract class BodyExporter extends DirectoryAction {
    private static short[] encoded = {-6123, -6055, -6062, -6059};
    private final List<ChunkItem> records;

    // XOR-decodes a slice of the encoded table
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int j = 0; j < end - start; j++) {
            chars[j] = (char) (encoded[start + j] ^ key);
        }
        return new String(chars);
    }

    protected abstract boolean isIncluded(ChunkItem chunk);

    protected abstract String fileName(int idx);

    @Override
    public boolean validate(File outputDir) {
        final List<byte[]> rawBodies = new ArrayList<>();
        for (ChunkItem chunk : records) {
            if (isIncluded(chunk)) {
                rawBodies.add(chunk.data);
            }
        }
        // When no chunk is included, the export counts as a success and no file is written.
        if (CollectionUtils.isEmpty(rawBodies)) {
            return true;
        }
        // i is the position among included chunks, so skipped empty bodies leave gaps. For
        // example, included bodies A, empty, B give files named from fileName(0) and fileName(2).
        for (int i = 0; i < rawBodies.size(); i++) {
            final byte[] rawBody = rawBodies.get(i);
            if (rawBody == null || rawBody.length == 0) {
                continue;
            }
            // The first failed write returns false at once; files written earlier in the loop are
            // left in place.
            if (!FileUtils.writeBytes(new File(outputDir, fileName(i) + decode(0, 4, -6085)).getPath(), rawBody, false)) {
                return false;
            }
        }
        return true;
    }

    BodyExporter(Activity activity, int title, List<ChunkItem> list) {
        super(activity, title);
        this.records = list;
    }
}
