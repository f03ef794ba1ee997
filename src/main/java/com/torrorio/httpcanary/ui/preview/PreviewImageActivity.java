/*
 * Shows an image whose URI arrives in the launching intent and, once permission is granted, copies
 * the underlying file into external storage. onCreate reads the URI and the MIME type name from
 * the extras and hands the URI to Glide for display. onPermissionGranted then uses both values to
 * pick a file extension and build a timestamped target name. It copies on a background thread and
 * posts success or failure back to the UI thread.
 */
package com.torrorio.httpcanary.ui.preview;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.torrorio.common.util.FileUtils;
import com.torrorio.httpcanary.FormatUtils;
import com.torrorio.httpcanary.base.AppBaseActivity;
import com.torrorio.httpcanary.model.MimeType;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.httpcanary.pro.R;

import java.io.File;
import java.io.IOException;

public class PreviewImageActivity extends AppBaseActivity {
    /**
     * Packed character data: each string the class uses is a slice of this table that decode turns
     * into text with its own key.
     */
    private static short[] scrambledTable = {56, 63, 36, 1345, 1349, 1345, 1353, 1281, 1368, 1365, 1372, 1353, -3531, -3575, -3575,
            -3571, -3522, -3556, -3565, -3556, -3569, -3580, -3502, -3564, -3568, -3556, -3558, -3560, -3502, -2947,
            -2958, -2953, -2946, -828, -823, -823, -778, -831, -830, -872, -872, -1791, -1780, -1754, -1744, -1735,
            -1743, -1699, -1699, -4831, -4820, -4846, -4852, -4828, -4809, -4739, -4739, -3162, -3163, -3146, -3168,
            -3098, -3200, -3179, -3091, -4869, -4879, -4908, -4905, -4866, -4867, -4953, -4953, -7591, -7587, -7599,
            -7593, -7595, -7649};

    public static final String EXTRA_URI = decode(0, 3, 77);
    public static final String EXTRA_MIME_TYPE = decode(3, 12, 1324);
    private Uri uri;
    private MimeType mimeType;

    /**
     * Builds a string of end - start chars, each being the table entry at start + i XORed with key
     * and narrowed to a char; for example, decode(0, 3, 77) reads entries 0, 1 and 2.
     */
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (scrambledTable[start + i] ^ key);
        }
        return new String(chars);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout004d);

        Uri uri = getIntent().getParcelableExtra(EXTRA_URI);
        if (uri == null) {
            finish();
            return;
        }
        this.uri = uri;
        // This is the enum's valueOf, so an extra that is missing or names no constant throws here
        // and ends onCreate with an exception.
        this.mimeType = MimeType.valueOf(getIntent().getStringExtra(EXTRA_MIME_TYPE));

        ImageView imageView = findViewById(R.id.id01eb);
        Glide.with(this).load(uri).into(imageView);
    }

    @Override
    public final void onPermissionGranted() {
        // Returns without copying unless the scheme equals the fixed decoded string and a path
        // exists, since the copy needs a path it can open as a File.
        if (!decode(29, 33, -3045).equals(uri.getScheme())
                || uri.getPath() == null) {
            return;
        }

        String ext;
        // Any type not listed below falls to the default extension.
        switch (mimeType) {
            case PNG:
                ext = decode(65, 73, -4966);
                break;
            case WEBP:
                ext = decode(57, 65, -3120);
                break;
            case GIF:
                ext = decode(49, 57, -4800);
                break;
            case BMP:
                ext = decode(41, 49, -1696);
                break;
            default:
                ext = decode(33, 41, -859);
                break;
        }
        String fileExt = FormatUtils.ensureLeadingDot(ext);

        final File source = new File(uri.getPath());
        // The target name is a fixed prefix, then the current time in milliseconds, then the
        // extension.
        final File target = new File(StoragePaths.externalRoot,
                decode(73, 79, -7632) + System.currentTimeMillis() + fileExt);

        // Copy in the background, then report the result on the UI thread
        BackgroundExecutor.execute(() -> {
            try {
                FileUtils.copyFile(source, target);
                runOnUiThread(this::onSaveSuccess);
            } catch (IOException ignored) {
                // A failed copy is reported through the same callback as a refused permission.
                runOnUiThread(this::onPermissionDenied);
            }
        });
    }

    private void onSaveSuccess() {
        showMessage(decode(12, 29, -3459));
    }
}
