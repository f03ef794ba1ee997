/*
 * Shows the replacement-body setting of a rewrite rule and lets the user supply a new body in one
 * of three ways: a document chosen through a system picker, a text edit of the captured body, or a
 * list of Regular entries built in RegularListEditorActivity. setBody has to run before the action
 * icon is used, because the choice handlers read the fragment, file path and offset it stores.
 * Each activity is launched through the host fragment, which must forward its results to
 * onActivityResult. Picked or edited content is re-encoded with contentInfo's encodings and
 * written to a cache file. That file's path becomes bodyFile and is reported to
 * OnBodyUpdateListener; while bodyFile or regulars is set, the action icon clears them instead of
 * offering choices.
 */
package com.torrorio.httpcanary.ui.action;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.body.EncodedBodyInputStream;
import com.torrorio.httpcanary.db.Regular;
import com.torrorio.httpcanary.model.ContentEncoding;
import com.torrorio.httpcanary.model.ContentInfo;
import com.torrorio.httpcanary.model.TransferEncoding;
import com.torrorio.httpcanary.ui.editor.HttpEditorBodyActivity;
import com.torrorio.httpcanary.utils.AsyncExecutor;
import com.torrorio.httpcanary.utils.Logger;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.torrorio.common.util.IoUtils;
import com.httpcanary.pro.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class RewritePluginEditorBodyView extends LinearLayout {

    // XOR-encoded string table, read through decodeString(start, end, key).
    private static short[] encodedStrings = {-8021, -8028, -8018, -8008, -8027, -8029, -8018, -7964, -8029, -8028, -8002, -8017,
            -8028, -8002, -7964, -8021, -8023, -8002, -8029, -8027, -8028, -7964, -8051, -8049, -8034, -8043, -8055,
            -8059, -8060, -8034, -8049, -8060, -8034, -3779, -3784, -3779, -806, -811, -801, -823, -812, -814, -801,
            -875, -814, -811, -817, -802, -811, -817, -875, -808, -806, -817, -802, -804, -812, -823, -830, -875, -780,
            -789, -770, -779, -774, -775, -777, -770, -5469, -5460, -5466, -5456, -5459, -5461, -5466, -5396, -5461,
            -5460, -5450, -5465, -5460, -5450, -5396, -5465, -5446, -5450, -5456, -5469, -5396, -5490, -5491, -5503,
            -5501, -5490, -5475, -5491, -5492, -5490, -5477, -7198, -7186, -7185, -7179, -7196, -7185, -7179, -1966,
            -1954, -1953, -1979, -1964, -1953, -1979, -3143, -3194, -3181, -3176, -3114, -3184, -3169, -3174, -3181,
            -3114, -3197, -3196, -3169, -3114, -3195, -3198, -3196, -3181, -3177, -3173, -3114, -3184, -3177, -3169,
            -3174, -3181, -3182, -3112, -2522, -2551, -2548, -2555, -2496, -2539, -2542, -2551, -2496, -2551, -2541,
            -2496, -2555, -2547, -2544, -2540, -2535, -2482, -6889, -6896, -6892, -6885, -6883, -6902, -6895, -6900,
            -6899, -8358, -8355, -8359, -8362, -8368, -8377, -8356, -8383, -8384, -4460, -4426, -4423, -4361, -4423,
            -4424, -4445, -4361, -4428, -4443, -4430, -4426, -4445, -4430, -4361, -4418, -4423, -4419, -4430, -4428,
            -4445, -4424, -4443, -4361, -4431, -4418, -4421, -4430, -4359, -3764, -3776, -3775, -3749, -3766, -3775,
            -3749, -3606, -3587, -3585, -3603, -3596, -3591, -3606, -3605};
    // Extra keys of RegularListEditorActivity, the same values as the calls below use.
    static final String EXTRA_REGULAR_TEXT = decodeString(106, 113, -1999);
    static final String EXTRA_REGULARS = decodeString(213, 221, -3688);

    private TextView titleView;
    private ImageView statusIcon;
    private TextView statusView;

    private ImageView actionIcon;

    private Fragment fragment;
    private String filePath;
    /**
     * Byte position in filePath where the body starts. It is subtracted from the file length for
     * the size limit and passed to EncodedBodyInputStream.
     */
    private int bodyOffset;
    private boolean isRequest;
    /**
     * May be null, in which case text is read and written as UTF-8 and picked data is copied to
     * the cache file without any output wrapping.
     */
    ContentInfo contentInfo;

    /**
     * Path of the cache file holding the replacement body; null means no body has been chosen.
     */
    private String bodyFile;
    /**
     * Entries returned by the Regular list editor; null means none have been chosen, and only
     * refreshView and getRegulars read them here.
     */
    private List<Regular> regulars;

    private OnBodyUpdateListener bodyUpdateListener;

    /**
     * Builds a string of end - start chars by XORing each table entry from start up to end with
     * key and narrowing the result to char; for example, start 99 and end 106 give a 7-char
     * string.
     */
    private static String decodeString(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encodedStrings[start + i] ^ key);
        }
        return new String(chars);
    }

    public RewritePluginEditorBodyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private String getStringRes(int resId) {
        return getResources().getString(resId);
    }

    /**
     * Three display states with a fixed precedence: a chosen body file wins over a Regular list,
     * and with neither set the view shows the request or response prompt and the add-style action
     * icon.
     */
    private void refreshView() {
        titleView.setText(isRequest ? R.string.str0322 : R.string.str0323);

        if (bodyFile != null) {
            statusView.setText(R.string.str031e);
            statusIcon.setImageResource(R.drawable.draw019d);
            actionIcon.setImageResource(R.drawable.draw0195);
        } else if (regulars != null) {
            statusView.setText(R.string.str0321);
            statusIcon.setImageResource(R.drawable.draw019d);
            actionIcon.setImageResource(R.drawable.draw0195);
        } else {
            statusView.setText(getResources().getString(isRequest ? R.string.str031f : R.string.str0320));
            statusIcon.setImageResource(R.drawable.draw019f);
            actionIcon.setImageResource(R.drawable.draw0176);
        }
    }

    /**
     * Acts as a toggle: with a choice present it only clears it, and the source menu opens only
     * when neither a body file nor a Regular list is set.
     */
    private void onActionClick(View v) {
        if (bodyFile != null || regulars != null) {
            bodyFile = null;
            regulars = null;

            refreshView();
            if (bodyUpdateListener != null) {
                // The listener receives null here, which tells it that the replacement body was
                // removed.
                bodyUpdateListener.onUpdate(bodyFile);
            }
            return;
        }

        // The order of these items must match the which values 0, 1 and 2 handled in
        // onSourceChosen; reordering one without the other launches the wrong flow.
        String[] items = {
                getStringRes(R.string.str0329),
                getStringRes(R.string.str0326),
                getStringRes(R.string.str032b),
        };
        new ListeningDialogBuilder(getContext())
                .setTitle(R.string.str0324)
                .setItems(items, this::onSourceChosen)
                .show();
    }

    private void onSourceChosen(DialogInterface dialog, int which) {
        if (which == 0) {
            // Choice 0 assembles a picker intent from decoded action, type, category and boolean
            // extra. resolveActivity is checked first, so a device without a matching app gets a
            // toast instead of a failed launch.
            Intent intent = new Intent(decodeString(0, 33, -7990));
            intent.setType(decodeString(33, 36, -3817));
            intent.addCategory(decodeString(36, 68, -837));
            intent.putExtra(decodeString(68, 99, -5438), true);
            if (getContext().getPackageManager().
                    resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                ToastUtils.show(this, R.string.str032a);
                return;
            }
            // The result comes back as request 1024 only if the host fragment passes it on to
            // onActivityResult.
            fragment.startActivityForResult(intent, 1024);
        } else if (which == 1) {
            File bodyFile = new File(filePath);
            // The limit applies to the stored bytes after the offset. For example, a 40000-byte
            // file with bodyOffset 5000 leaves 35000 bytes, which is over 32768, so a message is
            // shown and nothing opens.
            if (bodyFile.length() - bodyOffset > 32768L) {
                new ListeningDialogBuilder(getContext())
                        .setMessage(getStringRes(R.string.str0327))
                        .setNegativeButton(R.string.str00de, null)
                        .show();
                return;
            }
            // A missing contentInfo or a missing charset both fall back to UTF-8, so the
            // byte-to-text step always has a charset.
            Charset charset = contentInfo != null ? contentInfo.charset() : null;
            if (charset == null) {
                charset = StandardCharsets.UTF_8;
            }
            FileInputStream source = null;
            String editable;
            try {
                source = new FileInputStream(bodyFile);
                // The whole remaining body is read into memory through EncodedBodyInputStream,
                // starting at bodyOffset with contentInfo, and then turned into a single string
                // for the editor.
                editable = new String(IoUtils.readBytes(
                        new EncodedBodyInputStream(source, contentInfo, bodyOffset)), charset);
            } catch (IOException e) {
                Logger.logError(e);
                ToastUtils.show(this, R.string.str0328);
                return;
            } finally {
                // The file stream is closed on every path, including the early return after a read
                // failure.
                IoUtils.closeQuietly(source);
            }

            Intent intent = new Intent(getContext(), HttpEditorBodyActivity.class);
            intent.putExtra(decodeString(99, 106, -7295), editable);
            fragment.startActivityForResult(intent, 1025);
        } else if (which == 2) {
            // Choice 2 repeats the size check and read of choice 1 with its own messages, then
            // hands the text to the Regular list editor under request 1027 instead of the body
            // editor.
            File bodyFile = new File(filePath);
            if (bodyFile.length() - bodyOffset > 32768L) {
                new ListeningDialogBuilder(getContext())
                        .setMessage(getStringRes(R.string.str032c))
                        .setNegativeButton(R.string.str00de, null)
                        .show();
                return;
            }
            Charset charset = contentInfo != null ? contentInfo.charset() : null;
            if (charset == null) {
                charset = StandardCharsets.UTF_8;
            }
            FileInputStream source = null;
            String editable;
            try {
                source = new FileInputStream(bodyFile);
                editable = new String(IoUtils.readBytes(
                        new EncodedBodyInputStream(source, contentInfo, bodyOffset)), charset);
            } catch (IOException e) {
                Logger.logError(e);
                ToastUtils.show(this, R.string.str032d);
                return;
            } finally {
                IoUtils.closeQuietly(source);
            }

            Intent intent = new Intent(getContext(), RegularListEditorActivity.class);
            intent.putExtra(decodeString(106, 113, -1999), editable);
            fragment.startActivityForResult(intent, 1027);
        }
    }

    /**
     * Called from the AsyncExecutor task started in onActivityResult, so any failure is posted to
     * the UI thread before the error toast is shown.
     */
    private void loadFromUri(Uri uri) {
        try {
            if (uri == null) {
                // A null uri and a null stream are both turned into IOException, so the single
                // catch below handles every failure.
                throw new IOException(decodeString(141, 159, -2464));
            }
            InputStream source = getContext().getContentResolver().openInputStream(uri);
            if (source == null) {
                throw new IOException(decodeString(113, 141, -3082));
            }
            saveToCache(source);
        } catch (IOException e) {
            Logger.logError(e);
            post(this::showReadError);
        }
    }

    /**
     * Synchronising on the view serialises saves from the background picker task and from the
     * main-thread editor result, so one file write and bodyFile update finishes before the next
     * starts.
     */
    private void saveToCache(InputStream source) throws IOException {
        synchronized (RewritePluginEditorBodyView.this) {
            OutputStream sink = null;
            File cacheFile = null;
            // The folder goes beside the cache directory; if it cannot be created, a folder inside
            // the cache directory is used, and the second existence check below fails the save if
            // that cannot be created either.
            File logDirs = new File(getContext().getCacheDir().getParent(), decodeString(159, 168, -6786));
            if (!logDirs.exists()) {
                if (!logDirs.mkdirs()) {
                    logDirs = new File(getContext().getCacheDir(), decodeString(168, 177, -8397));
                }
            }
            // The file is named by the current time in milliseconds, so each save writes a new
            // file.
            cacheFile = new File(logDirs, String.valueOf(System.currentTimeMillis()));
            try {
                if (!logDirs.exists()) {
                    if (!logDirs.mkdirs()) {
                        throw new IOException(decodeString(177, 206, -4393));
                    }
                }
                sink = new FileOutputStream(cacheFile);
                if (contentInfo != null) {
                    // Because the transfer wrapper goes on first, written bytes pass through the
                    // content encoding, then the transfer encoding, then reach the file.
                    sink = TransferEncoding.wrapOutput(contentInfo.transferEncodings, sink);
                    sink = ContentEncoding.wrapOutput(contentInfo.contentEncodings, sink);
                }
                IoUtils.copy(source, sink);
            } finally {
                // Both streams are closed even when the copy fails; in that case the exception
                // skips the bodyFile update below, so the earlier choice stays.
                IoUtils.closeQuietly(sink);
                IoUtils.closeQuietly(source);
            }
            bodyFile = cacheFile.getPath();
            // Posted because this method can run on the AsyncExecutor thread, and refreshView
            // touches views.
            post(this::notifyBodyUpdated);
        }
    }

    private void notifyBodyUpdated() {
        refreshView();
        if (bodyUpdateListener != null) {
            bodyUpdateListener.onUpdate(bodyFile);
        }
    }

    private void showReadError() {
        ToastUtils.show(this, getStringRes(R.string.str0325));
    }

    public String getBodyFile() {
        return bodyFile;
    }

    public List<Regular> getRegulars() {
        return regulars;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = findViewById(R.id.id0218);
        statusIcon = findViewById(R.id.id0219);
        statusView = findViewById(R.id.id0217);
        actionIcon = findViewById(R.id.id0216);

        actionIcon.setOnClickListener(this::onActionClick);

        refreshView();
    }

    public void setOnBodyUpdateListener(OnBodyUpdateListener listener) {
        this.bodyUpdateListener = listener;
    }

    /**
     * Any result other than RESULT_OK is ignored, so cancelling an editor or picker leaves the
     * current choice unchanged.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return;

        if (requestCode == 1024) {
            Uri uri = data.getData();
            // Reading and copying the picked content happens off the UI thread; bodyFile is
            // updated later, through saveToCache.
            AsyncExecutor.execute(() -> loadFromUri(uri));
        } else if (requestCode == 1025) {
            Charset charset = contentInfo != null ? contentInfo.charset() : null;
            if (charset == null) {
                charset = StandardCharsets.UTF_8;
            }
            // A missing text extra is saved as a zero-byte body rather than skipped.
            String text = data.getStringExtra(decodeString(206, 213, -3793));
            try {
                // Unlike the picker path, this save runs on the calling thread.
                saveToCache(new ByteArrayInputStream(text == null ? new byte[0] : text.getBytes(charset)));
            } catch (IOException e) {
                Logger.logError(e);
                ToastUtils.show(this, getStringRes(R.string.str00ee));
            }
        } else if (requestCode == 1027) {
            // Only regulars is replaced; bodyFile stays as it was and the listener is not called.
            regulars = data.getParcelableArrayListExtra(decodeString(213, 221, -3688));
            refreshView();
        }
    }

    /**
     * Must be called before any source is chosen, since onSourceChosen reads fragment and
     * filePath, which stay null until then.
     */
    public final void setBody(Fragment fragment, String filePath, int bodyOffset, boolean isRequest) {
        this.fragment = fragment;
        this.filePath = filePath;
        this.bodyOffset = bodyOffset;
        this.isRequest = isRequest;

        refreshView();
    }

    public interface OnBodyUpdateListener {

        /**
         * Receives the new cache file path, or null when the choice was cleared.
         */
        void onUpdate(String filePath);
    }
}
