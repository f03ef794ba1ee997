/*
 * Exports only the response body of a captured record into a chosen directory. validate reads the
 * response capture path, body offset and headers from the record, parses the headers into
 * ContentInfo and hands them to ContentSaver.exportContent with a fixed default name, returning
 * its result.
 */
package com.torrorio.httpcanary.ui.export.task;

import android.app.Activity;

import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.model.ContentInfo;
import com.torrorio.httpcanary.ui.action.item.DirectoryAction;
import com.httpcanary.pro.R;

import java.io.File;

public final class ResponseBodyTask extends DirectoryAction {
    private static short[] encodedChars = {-2554, -2543, -2553, -2556, -2533, -2534, -2553, -2543, -2517, -2538, -2533, -2544, -2547};

    /**
     * Same scheme as ContentSaver.decode: entries pos through cnt minus one, each XORed with key.
     */
    private static String decode(int pos, int cnt, int key) {
        final char[] chars = new char[cnt - pos];
        for (int i = 0; i < cnt - pos; i++) {
            chars[i] = (char) (encodedChars[pos + i] ^ key);
        }
        return new String(chars);
    }

    private final HttpCaptureRecord record;

    public ResponseBodyTask(final Activity activity, final HttpCaptureRecord record) {
        super(activity, R.string.str01e9);
        this.record = record;
    }

    @Override
    public final boolean validate(final File directory) {
        // The default name applies only when the headers give no Content-Disposition file name;
        // ContentSaver may add an extension to it.
        return ContentSaver.exportContent(directory, record.getResFilePath(), record.getResBodyOffset(), ContentInfo.parse(record.getResHeaders()), decode(0, 13, -2444));
    }
}
