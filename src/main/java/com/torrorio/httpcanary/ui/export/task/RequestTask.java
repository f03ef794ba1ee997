/*
 * Supplies the request side of an ExportTask through three steps, each writing a fixed file name
 * inside the given directory and reporting success as a boolean. saveRecordText writes the
 * record's request save record as text. copyRawFile copies the raw capture file unchanged.
 * saveBody decodes the body through ContentSaver the same way RequestBodyTask does, but with its
 * own default name.
 */
package com.torrorio.httpcanary.ui.export.task;

import android.app.Activity;

import com.torrorio.common.util.FileUtils;
import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.model.ContentInfo;
import com.httpcanary.pro.R;

import java.io.File;
import java.io.IOException;

public final class RequestTask extends ExportTask {
    private static short[] encodedChars = {-4196, -4213, -4193, -4197, -4213, -4195, -4198, -4160, -4220, -4195, -4223, -4224, -1422, -1435, -1423, -1419, -1435, -1421, -1420, -1490, -1432, -1437, -1415, -2508, -2525, -2505, -2509, -2525, -2507, -2510, -2535, -2524, -2519, -2526, -2497};

    /**
     * Builds a string from entries pos to cnt minus one, each XORed with key; the three file names
     * used below come from separate slices with separate keys.
     */
    private static String decode(int pos, int cnt, int key) {
        final char[] chars = new char[cnt - pos];
        for (int i = 0; i < cnt - pos; i++) {
            chars[i] = (char) (encodedChars[pos + i] ^ key);
        }
        return new String(chars);
    }

    private final HttpCaptureRecord record;

    public RequestTask(final Activity activity, final HttpCaptureRecord record) {
        super(activity, R.string.str01e6);
        this.record = record;
    }

    @Override
    protected final boolean saveRecordText(final File directory) {
        // The text is whatever toString of the request save record yields, and the result is
        // FileUtils.writeText's success flag.
        return FileUtils.writeText(new File(directory, decode(0, 12, -4114)).getPath(), record.getReqSaveRecord().toString());
    }

    @Override
    protected final boolean copyRawFile(final File directory) {
        // The raw capture, headers included, is copied unchanged; any IOException is swallowed and
        // reported as false.
        try {
            FileUtils.copyFile(new File(record.getReqFilePath()), new File(directory, decode(12, 23, -1536)));
            return true;
        } catch (IOException ignore) {
        }
        return false;
    }

    @Override
    protected final boolean saveBody(final File directory) {
        // This result can be true even when no file is produced, for example for an empty or
        // headers-only request.
        return ContentSaver.exportContent(directory, record.getReqFilePath(), record.getReqBodyOffset(), ContentInfo.parse(record.getReqHeaders()), decode(23, 35, -2490));
    }
}
