/*
 * Supplies the response side of an ExportTask, mirroring RequestTask but reading the record's
 * response path, offset, headers and save record. saveRecordText writes the response save record
 * as text, and copyRawFile copies the raw response capture unchanged. saveBody exports the decoded
 * body through ContentSaver. Each step uses a fixed file name in the given directory and reports
 * success as a boolean.
 */
package com.torrorio.httpcanary.ui.export.task;

import android.app.Activity;

import com.torrorio.common.util.FileUtils;
import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.model.ContentInfo;
import com.httpcanary.pro.R;

import java.io.File;
import java.io.IOException;

public final class ResponseTask extends ExportTask {
    private static short[] encodedChars = {-1101, -1116, -1102, -1103, -1106, -1105, -1102, -1116, -1041, -1109, -1102, -1106, -1105, -3399, -3410, -3400, -3397, -3420, -3419, -3400, -3410, -3355, -3421, -3416, -3406, -577, -600, -578, -579, -606, -605, -578, -600, -622, -593, -606, -599, -588};

    /**
     * Builds a string from entries pos to cnt minus one, each XORed with key; each of the three
     * file names below uses its own slice and key.
     */
    private static String decode(int pos, int cnt, int key) {
        final char[] chars = new char[cnt - pos];
        for (int i = 0; i < cnt - pos; i++) {
            chars[i] = (char) (encodedChars[pos + i] ^ key);
        }
        return new String(chars);
    }

    private final HttpCaptureRecord record;

    public ResponseTask(final Activity activity, final HttpCaptureRecord record) {
        super(activity, R.string.str01e8);
        this.record = record;
    }

    @Override
    protected final boolean saveRecordText(final File directory) {
        // The text is whatever toString of the response save record yields, and the result is
        // FileUtils.writeText's success flag.
        return FileUtils.writeText(new File(directory, decode(0, 13, -1087)).getPath(), record.getResSaveRecord().toString());
    }

    @Override
    protected final boolean copyRawFile(final File directory) {
        // The raw capture, headers included, is copied unchanged; an IOException is swallowed and
        // reported as false.
        try {
            FileUtils.copyFile(new File(record.getResFilePath()), new File(directory, decode(13, 25, -3381)));
            return true;
        } catch (IOException ignore) {
        }
        return false;
    }

    @Override
    protected final boolean saveBody(final File directory) {
        // A true result does not guarantee a file was written, since ContentSaver also returns
        // true for empty or headers-only responses.
        return ContentSaver.exportContent(directory, record.getResFilePath(), record.getResBodyOffset(), ContentInfo.parse(record.getResHeaders()), decode(25, 38, -563));
    }
}
