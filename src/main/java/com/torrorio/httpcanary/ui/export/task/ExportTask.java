package com.torrorio.httpcanary.ui.export.task;

import android.app.Activity;

import com.torrorio.httpcanary.ui.action.item.DirectoryAction;

import java.io.File;

/**
 * Exports one side of a record into the chosen directory as three pieces: the record text, the
 * stored capture file and the decoded body. The first piece that fails ends the export.
 */
abstract class ExportTask extends DirectoryAction {

    ExportTask(Activity activity, int textId) {
        super(activity, textId);
    }

    @Override
    public final boolean validate(File directory) {
        return saveRecordText(directory) && copyRawFile(directory) && saveBody(directory);
    }

    protected abstract boolean saveRecordText(File directory);

    protected abstract boolean copyRawFile(File directory);

    protected abstract boolean saveBody(File directory);
}
