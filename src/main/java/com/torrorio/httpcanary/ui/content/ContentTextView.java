/*
 * Shows decoded text from a captured body in a scroll view and offers actions on it. showContent
 * converts at most 32 KiB of the buffer to a String, toggles the content, truncation and empty
 * labels, and attaches a tap listener that opens a dialog. The dialog's choice index goes through
 * onMenuChoice to saving, copying or one of two activities that receive the text as an extra.
 * Saving writes a file on a background thread and reports back on the UI thread. The label fields
 * are set in onFinishInflate, so showContent must come after inflation.
 */
package com.torrorio.httpcanary.ui.content;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.ui.others.FreeCopyActivity;
import com.torrorio.httpcanary.ui.tools.TextDecryptActivity;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.torrorio.httpcanary.utils.ClipboardUtils;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.torrorio.httpcanary.widget.UiUtils;
import com.torrorio.common.util.FileUtils;
import com.torrorio.common.util.PermissionUtils;
import com.httpcanary.pro.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class ContentTextView extends ScrollView {

    private TextView contentText;
    private TextView emptyText;
    private TextView truncatedText;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        contentText = findViewById(R.id.id013c);
        emptyText = findViewById(R.id.id013b);
        truncatedText = findViewById(R.id.id0136);
    }

    public ContentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void showContent(
            final Activity activity,
            final ByteBuffer content,
            final Charset charset) {
        // A null activity, null buffer or empty buffer leaves the view untouched, so the labels
        // stay as inflated.
        if (activity == null || content == null || !content.hasRemaining()) return;
        final int remaining = content.remaining();
        // Limit in bytes, not characters: with 40000 bytes remaining, size is 32768 and the
        // truncation label shows; with 1000 bytes all are decoded and it stays hidden.
        final int magicNumber = 32 * 1024;
        final int size = Math.min(magicNumber, remaining);
        final String text;
        if (charset == null) {
            // Reads the backing array from the buffer's position without advancing it; with no
            // charset the platform default decodes the bytes.
            text = new String(content.array(), content.position(), size);
        } else {
            text = new String(content.array(), content.position(), size, charset);
        }
        // Uses >=, so a buffer of exactly 32768 bytes is shown whole yet still marked truncated.
        final boolean truncated = remaining >= magicNumber;
        contentText.setText(text);
        contentText.setVisibility(VISIBLE);
        if (truncated) {
            truncatedText.setVisibility(VISIBLE);
        }
        emptyText.setVisibility(GONE);
        // This limit counts chars of the decoded text; empty or longer text gets no tap menu at
        // all.
        if (text.length() > 0 && text.length() <= 16 * 1024) {
            UiUtils.setTapListener(contentText, view -> showMenu(activity, text, view));
        }
    }

    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        // disable auto scrolling
        return 0;
    }

    private void showMenu(
            final Activity activity,
            final String content,
            View view) {
        // Skips the dialog when the activity is finishing so it isn't shown on a window that is
        // going away.
        if (com.torrorio.common.util.ToastUtils.isActivityFinished(activity)) return;
        new ListeningDialogBuilder(activity)
                .setTitle(R.string.str00af)
                .setItems(R.array.array0006, (d, w) -> onMenuChoice(
                        activity, content, d, w))
                .show();
    }

    private void onMenuChoice(
            final Activity activity,
            final String content,
            DialogInterface dialog,
            int choice) {
        if (choice == 0) {
            // Without the checked permission, two permissions are requested with request code 0
            // and nothing is saved; the user has to pick the item again after granting.
            if (!PermissionUtils.hasPermission(activity, decode(0, 40, -3032))) {
                ActivityCompat.requestPermissions(activity, new String[]{decode(40, 80, -8775), decode(80, 121, -3805)}, 0);
            } else {
                // Writing runs off the UI thread; saveToFile posts its result back itself.
                BackgroundExecutor.execute(() -> saveToFile(content, activity));
            }
        } else if (choice == 1) {
            final boolean copied = ClipboardUtils.copyToClipboard(content);
            ToastUtils.show(this, copied ? R.string.str00c2 : R.string.str00c1);
        } else if (choice == 2) {
            Intent intent = new Intent(activity, FreeCopyActivity.class);
            // Choices 2 and 3 put the text under the same extra key, decoded from the same range.
            intent.putExtra(decode(121, 125, -3363), content);
            activity.startActivity(intent);
        } else if (choice == 3) {
            Intent intent = new Intent(activity, TextDecryptActivity.class);
            intent.putExtra(decode(121, 125, -3363), content);
            activity.startActivity(intent);
        }
        // Dismissed after every choice, including the permission request path and indices with no
        // branch.
        dialog.dismiss();
    }

    private void saveToFile(final String content, final Activity activity) {
        // The file name is the current time in milliseconds plus a decoded 4-character suffix,
        // inside a decoded subdirectory of StoragePaths.externalRoot.
        final File outputDir = new File(
                StoragePaths.externalRoot,
                decode(125, 133, -2539));
        final String path = new File(outputDir,
                System.currentTimeMillis() + decode(133, 137, -7715)).getPath();
        final boolean succeed = FileUtils.writeText(path, content);
        activity.runOnUiThread(() -> onSaveResult(succeed, activity));
    }

    private void onSaveResult(boolean succeed, Activity activity) {
        if (succeed) {
            ToastUtils.showLong(this,
                    activity.getString(R.string.str00bf, decode(137, 157, -3226)));
        } else {
            // This already runs on the UI thread, so runOnUiThread runs showNotice at once.
            activity.runOnUiThread(this::showNotice);
        }
    }

    private void showNotice() {
        ToastUtils.showLong(this, R.string.str00bd);
    }

    private static short[] encodedChars = new short[]{-2999, -3002, -2996, -2982, -3001, -3007, -2996, -3066, -2984, -2995, -2982, -3003, -3007, -2981, -2981, -3007, -3001, -3002, -3066, -2950, -2963, -2967, -2964, -2953, -2963, -2960, -2948, -2963, -2950, -2970, -2967, -2972, -2953, -2949, -2948, -2969, -2950, -2967, -2961, -2963, -8744, -8745, -8739, -8757, -8746, -8752, -8739, -8809, -8759, -8740, -8757, -8748, -8752, -8758, -8758, -8752, -8746, -8745, -8809, -8725, -8708, -8712, -8707, -8730, -8708, -8735, -8723, -8708, -8725, -8713, -8712, -8715, -8730, -8726, -8723, -8714, -8725, -8712, -8706, -8708, -3774, -3763, -3769, -3759, -3764, -3766, -3769, -3827, -3757, -3770, -3759, -3762, -3766, -3760, -3760, -3766, -3764, -3763, -3827, -3724, -3727, -3734, -3721, -3738, -3716, -3738, -3717, -3721, -3738, -3727, -3731, -3742, -3729, -3716, -3728, -3721, -3732, -3727, -3742, -3740, -3738, -3415, -3400, -3419, -3415, -2447, -2438, -2462, -2437, -2439, -2438, -2444, -2447, -7693, -7767, -7771, -7767, -3282, -3310, -3310, -3306, -3291, -3321, -3320, -3321, -3308, -3297, -3255, -3326, -3319, -3311, -3320, -3318, -3319, -3321, -3326, -3255};

    /**
     * Each entry in encodedChars[start, end) XOR key becomes one char, so decode(133, 137, key)
     * yields 4 characters.
     */
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encodedChars[start + i] ^ key);
        }
        return new String(chars);
    }
}
