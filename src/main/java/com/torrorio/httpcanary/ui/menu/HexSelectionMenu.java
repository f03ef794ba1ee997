/*
 * Implements the ActionSheet hooks over the bytes selected in a HexItemView. Select-all spans the
 * whole data; copy puts the selection on the clipboard as a String. Save writes the selection
 * under StoragePaths.externalRoot, and share writes it under the external cache dir and sends it
 * as a FileProvider uri when some activity can handle the intent. Save and share both use
 * writeToCache. Every hook except selectAll ends by clearing the view's selection.
 */
package com.torrorio.httpcanary.ui.menu;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.torrorio.common.util.FileUtils;
import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.utils.ClipboardUtils;
import com.torrorio.httpcanary.widget.HexItemView;
import com.httpcanary.pro.R;

import java.io.File;

public final class HexSelectionMenu extends ActionSheet {
    /**
     * Sliced by decode: 0–14 and 14–18 form the file name, 18–26 the save folder, 26–46 the text
     * in the save toast, 46–51 the cache subfolder, 51–60 the authority suffix, and 60–86, 86–89
     * and 89–116 the intent action, type and extra name.
     */
    private static short[] encoded = {
        -3087, -3085, -3087, -3085, -3085, -3078, -3085, -3084, -3087, -3087, -3081, -3081, -3088, -3085, -3441, -3383,
        -3388, -3367, -7817, -7812, -7836, -7811, -7809, -7812, -7822, -7817, -2822, -2874, -2874, -2878, -2831, -2861,
        -2852, -2861, -2880, -2869, -2915, -2858, -2851, -2875, -2852, -2850, -2851, -2861, -2858, -2915, -5249, -5276,
        -5267, -5250, -5271, -7690, -7768, -7766, -7753, -7762, -7759, -7748, -7747, -7766, -7148, -7141, -7151, -7161,
        -7142, -7140, -7151, -7077, -7140, -7141, -7167, -7152, -7141, -7167, -7077, -7148, -7146, -7167, -7140, -7142,
        -7141, -7077, -7130, -7120, -7109, -7119, -8615, -8612, -8615, -8758, -8763, -8753, -8743, -8764, -8766, -8753,
        -8827, -8766, -8763, -8737, -8754, -8763, -8737, -8827, -8754, -8749, -8737, -8743, -8758, -8827, -8712, -8705,
        -8711, -8722, -8726, -8730
    };


    private final HexItemView hexView;
    private final FragmentActivity activity;

    public HexSelectionMenu(FragmentActivity activity, HexItemView hexView) {
        super(activity);
        this.activity = activity;
        this.hexView = hexView;
    }

    @Override
    protected final void selectAll() {
        HexItemView view = hexView;
        // With null or empty data, the current selection and scroll are left unchanged.
        if (view.data != null && view.data.length != 0) {
            view.selectionStart = 0;
            view.selectionEnd = view.data.length;
            view.invalidate();
            view.setScrollOffset(0.0F);
        }
    }

    @Override
    protected final void copySelection() {
        // new String(byte[]) decodes the raw selected bytes with the platform default charset.
        ClipboardUtils.copyToClipboard(new String(hexView.getSelectionData()));
        ToastUtils.showShort(hexView, R.string.str00c2);
        hexView.clearSelection(true);
    }

    @Override
    protected final void saveToFile() {
        File savePath = new File(StoragePaths.externalRoot, decode(18, 26, -7917));
        String path = writeToCache(hexView.getSelectionData(), savePath);
        if (path == null) {
            ToastUtils.showShort(hexView, R.string.str00bd);
        } else {
            // The message is formatted with a fixed decoded string, not with the path that
            // writeToCache returned.
            ToastUtils.show(hexView, activity.getString(R.string.str00bf, decode(26, 46, -2894)));
        }
        hexView.clearSelection(true);
    }

    @Override
    protected final void shareFile() {
        File cacheFolder = new File(activity.getExternalCacheDir(), decode(46, 51, -5364));
        String path = writeToCache(hexView.getSelectionData(), cacheFolder);
        if (path != null) {
            // getUriForFile needs the package name plus this suffix to match a FileProvider
            // declared for the app, with the file under one of its configured paths, or it throws
            // IllegalArgumentException.
            final Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + decode(51, 60, -7720),
                new File(path));
            Intent intent = new Intent(decode(60, 86, -7051));
            intent.setType(decode(86, 89, -8589));
            intent.putExtra(decode(89, 116, -8789), uri);
            // resolveActivity returns null when nothing can handle the intent; checking first
            // avoids ActivityNotFoundException from startActivity.
            boolean canLaunchExternal = activity.getPackageManager().resolveActivity(intent, 0) != null;
            if (canLaunchExternal) {
                activity.startActivity(intent);
            } else {
                ToastUtils.showShort(hexView, R.string.str038b);
            }
        } else {
            ToastUtils.showShort(hexView, R.string.str038b);
        }
        hexView.clearSelection(true);
    }

    private static String writeToCache(byte[] hexData, File cacheFolder) {
        // mkdirs is tried only when the folder is missing, and a failed creation returns null.
        if (!cacheFolder.exists() && !cacheFolder.mkdirs()) {
            return null;
        }
        // The file name is fixed, so every save or share writes to the same name in its folder;
        // the method returns the path only if writeBytes reports success.
        File file = new File(cacheFolder, decode(0, 14, -3133) + decode(14, 18, -3423));
        return FileUtils.writeBytes(file.getPath(), hexData, false) ? file.getPath() : null;
    }

    private static String decode(int offset, int len, int key) {
        char[] out = new char[len - offset];
        for (int i = 0; i < len - offset; i++) {
            out[i] = (char) (encoded[offset + i] ^ key);
        }
        return new String(out);
    }
}
