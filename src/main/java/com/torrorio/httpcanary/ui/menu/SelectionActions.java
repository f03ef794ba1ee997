/*
 * Action sheet for text selected in a TextItemView: select all, copy, save to a file, or share.
 * Each action reads the selection from the view. Copy, save and share then call
 * exitSelectionMode(true). Folder, file name, intent action, type and extra key are encoded
 * strings sliced out by decode, each with its own key.
 */
package com.torrorio.httpcanary.ui.menu;

import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.torrorio.common.util.FileUtils;
import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.utils.ClipboardUtils;
import com.torrorio.httpcanary.widget.TextItemView;
import com.httpcanary.pro.R;

import java.io.File;

public final class SelectionActions extends ActionSheet {

    // Strings are stored XOR-encoded and decoded on use.
    private static short[] encodedStrings = {-8990, -8983, -8975, -8984, -8982, -8983, -8985, -8990, -1841, -1843,
            -1841, -1843, -1843, -1852, -1843, -1846, -1841, -1841, -1847, -1847, -1842, -1843, -4111, -4181, -4166,
            -4185, -4181, -1355, -1399, -1399, -1395, -1346, -1380, -1389, -1380, -1393, -1404, -1326, -1383, -1390,
            -1398, -1389, -1391, -1390, -1380, -1383, -1326, -5193, -5192, -5198, -5212, -5191, -5185, -5198, -5128,
            -5185, -5192, -5214, -5197, -5192, -5214, -5128, -5193, -5195, -5214, -5185, -5191, -5192, -5128, -5243,
            -5229, -5224, -5230, -4477, -4462, -4465, -4477, -4392, -4473, -4453, -4458, -4450, -4455, -6196, -6205,
            -6199, -6177, -6206, -6204, -6199, -6269, -6204, -6205, -6183, -6200, -6205, -6183, -6269, -6200, -6187,
            -6183, -6177, -6196, -6269, -6151, -6168, -6155, -6151};

    /**
     * The view whose selection fields and text every action reads or changes.
     */
    private final TextItemView textItem;
    /**
     * Used for string resources, the package manager and starting the share intent.
     */
    private final FragmentActivity activity;

    /**
     * Chars start up to end minus one of encodedStrings, each XORed with key.
     */
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encodedStrings[start + i] ^ key);
        }
        return new String(chars);
    }

    public SelectionActions(FragmentActivity activity, TextItemView textItem) {
        super(activity);
        this.activity = activity;
        this.textItem = textItem;
    }

    @Override
    protected final void selectAll() {
        // Writes the view's selection fields directly, then redraws. For text of length 12 the
        // range becomes 0 to 12. Null or empty text leaves the selection as it was.
        TextItemView view = textItem;
        CharSequence text = view.getText();
        if (!TextUtils.isEmpty(text)) {
            view.selectionStart = 0;
            view.selectionEnd = text.length();
            view.invalidate();
            view.updateSelection(0.0F);
        }
    }

    @Override
    protected final void copySelection() {
        CharSequence selection = textItem.getSelectionText();
        ClipboardUtils.copyToClipboard(selection);
        // Shows the same success string resource CopyTextAction uses, without checking the copy
        // result.
        ToastUtils.showToast(textItem, R.string.str00c2);
        textItem.exitSelectionMode(true);
    }

    @Override
    protected final void saveToFile() {
        CharSequence text = textItem.getSelectionText();
        // The folder sits under the external storage root. An existing folder is reused, and
        // mkdirs is tried only when it is missing.
        File directory = new File(
                StoragePaths.externalRoot, decode(0, 8, -9082));
        boolean saved = false;
        if (directory.exists() || directory.mkdirs()) {
            // The file name joins two fixed encoded pieces, so every save targets the same path.
            File file = new File(directory, decode(8, 22, -1795) + decode(22, 27, -4129));
            // getBytes() without a charset uses the platform default, which is UTF-8 on Android.
            saved = FileUtils.writeBytes(file.getPath(), text.toString().getBytes(), false);
        }
        // saved stays false when the folder cannot be created, so both failure paths share one
        // message.
        if (saved) {
            // The success text formats an encoded display path into the resource string.
            ToastUtils.showMessage(textItem, activity.getString(R.string.str00bf, decode(27, 47, -1283)));
        } else {
            ToastUtils.showMessage(textItem, R.string.str00bd);
        }
        textItem.exitSelectionMode(true);
    }

    @Override
    protected final void shareFile() {
        CharSequence text = textItem.getSelectionText();
        // Shares the selected text itself as an intent extra, not a file.
        Intent intent = new Intent(decode(47, 73, -5162));
        intent.setType(decode(73, 83, -4361));
        intent.putExtra(decode(83, 108, -6227), text);
        // When no app resolves the intent, a toast is shown instead. Selection mode is left in
        // both cases.
        if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
            activity.startActivity(intent);
        } else {
            ToastUtils.showToast(textItem, R.string.str038b);
        }
        textItem.exitSelectionMode(true);
    }

}
