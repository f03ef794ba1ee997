/*
 * Abstract action that asks for a name through InputDialog and creates a directory under the
 * external storage root. It then hands that directory to a subclass's validate on the background
 * executor. Each outcome is posted to the UI thread as a toast: one for a failed mkdirs, and a
 * success or failure toast from validate's result.
 */
package com.torrorio.httpcanary.ui.action.item;

import android.app.Activity;
import android.view.View;

import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.ui.menu.InputDialog;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.httpcanary.pro.R;

import java.io.File;

public abstract class DirectoryAction extends BaseActionItem {

    protected DirectoryAction(Activity activity, int textId) {
        super(activity, textId);
    }

    /**
     * Called by InputDialog after the user confirms. The path is the external root joined with a
     * fixed encoded prefix followed by the trimmed input.
     */
    private void createDirectory(String input) {
        File dir = new File(StoragePaths.externalRoot,
                decode(0, 9, -7900) + input);
        // An existing directory is reused. Only when it is absent and mkdirs also fails does the
        // action stop, with an error toast naming the input.
        if (!dir.exists() && !dir.mkdirs()) {
            activity.runOnUiThread(() -> showCreateError(input));
            return;
        }
        // validate runs on the executor rather than the calling thread, so subclasses may block in
        // it.
        BackgroundExecutor.execute(() -> notifyResult(dir));
    }

    /**
     * Runs on the executor thread, so each toast is posted back with runOnUiThread.
     */
    private void notifyResult(File dir) {
        if (!validate(dir)) {
            activity.runOnUiThread(this::showFailure);
        } else {
            activity.runOnUiThread(this::showSuccess);
        }
    }

    /**
     * Subclasses report whether the given directory counts as a success. It is only ever called
     * from notifyResult, on the background executor.
     */
    public abstract boolean validate(File directory);

    private void showCreateError(String input) {
        ToastUtils.showToast(getRootView(), activity.getString(R.string.str00be, input));
    }

    /**
     * The success message formats a second encoded string into the resource text.
     */
    private void showSuccess() {
        ToastUtils.showToast(getRootView(),
                activity.getString(R.string.str00bf, decode(9, 29, -7517)));
    }

    private void showFailure() {
        ToastUtils.showToast(getRootView(), R.string.str00bd);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Directory creation starts only from the dialog's callback, which fires only for
        // non-empty input.
        InputDialog.show(activity, this::createDirectory);
    }

    // Strings are stored XOR-encoded and decoded on use.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encodedStrings[start + i] ^ key);
        }
        return new String(chars);
    }

    private static short[] encodedStrings = {-7872, -7861, -7853, -7862, -7864, -7861, -7867, -7872, -7925, -7445,
            -7465, -7465, -7469, -7456, -7486, -7475, -7486, -7471, -7462, -7540, -7481, -7476, -7468, -7475, -7473,
            -7476, -7486, -7481, -7540};
}
