/*
 * Exports only the request body of a captured record into a chosen directory. validate reads the
 * request capture path, body offset and headers from the record, parses the headers into
 * ContentInfo and passes them all to ContentSaver.exportContent with a fixed default name,
 * returning its result.
 */
package com.torrorio.httpcanary.ui.export.task;

import android.app.Activity;

import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.model.ContentInfo;
import com.torrorio.httpcanary.ui.action.item.DirectoryAction;
import com.httpcanary.pro.R;

import java.io.File;

public final class RequestBodyTask extends DirectoryAction {
    private static short[] encodedChars = {-6913, -6936, -6916, -6920, -6936, -6914, -6919, -6958, -6929, -6942, -6935, -6924};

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

    public RequestBodyTask(final Activity activity, final HttpCaptureRecord record) {
        super(activity, R.string.str01e7);
        this.record = record;
    }

    @Override
    public final boolean validate(final File directory) {
        // The default name applies only when the headers carry no Content-Disposition file name,
        // and ContentSaver may append an extension to it.
        return ContentSaver.exportContent(directory, record.getReqFilePath(), record.getReqBodyOffset(), ContentInfo.parse(record.getReqHeaders()), decode(0, 12, -7027));
    }
}
