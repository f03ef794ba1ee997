/*
 * Export action for a whole captured record: validate hands the chosen directory to the record's
 * own save method and returns its success flag, with the label set from a string resource.
 */
package com.torrorio.httpcanary.ui.export.task;

import android.app.Activity;

import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.ui.action.item.DirectoryAction;
import com.httpcanary.pro.R;

import java.io.File;

public final class RecordTask extends DirectoryAction {
    private final HttpCaptureRecord record;

    public RecordTask(final Activity activity, final HttpCaptureRecord record) {
        super(activity, R.string.str01e4);
        this.record = record;
    }

    @Override
    public final boolean validate(final File directory) {
        return record.save(directory);
    }
}
