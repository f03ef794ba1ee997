/*
 * Shows a whole file as a hex dump. onCreate takes the path from the arguments under
 * STATE_FILE_PATH, and onViewCreated skips a null path, a missing file or an empty file before
 * reading the file on a background executor. The bytes are then passed to the root ContentHexView
 * on the UI thread. A read failure or a null result leaves the view empty.
 */
package com.torrorio.httpcanary.ui.content;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrorio.httpcanary.base.BaseFragment;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.torrorio.common.util.FileUtils;
import com.httpcanary.pro.R;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Displays the hex dump of a file
 */
public final class FileHexFragment extends BaseFragment {

    private static short[] encodedStrings = new short[] {
        6675, 6686, 6659, 6692, 6685, 6674, 6679, 6686
    };

    private String filePath;

    /**
     * The key is built from encodedStrings during class initialisation, which works because the
     * table is declared, and so initialised, above it.
     */
    public static final String STATE_FILE_PATH = decrypt(0, 8, 6779);

    private static String decrypt(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++)
            chars[i] = (char) (encodedStrings[(start + i)] ^ key);
        return new String(chars);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.K, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments filePath stays null and the view stays empty.
        if (filePath == null) {
            return;
        }

        File file = new File(filePath);
        if (!file.exists() || file.length() == 0) {
            return;
        }

        // The cast requires the inflated layout's root to be a ContentHexView; otherwise it throws
        // ClassCastException.
        final ContentHexView contentView = (ContentHexView) view;
        BackgroundExecutor.execute(() -> loadHex(contentView));
    }

    private void loadHex(ContentHexView contentView) {
        try {
            byte[] data = FileUtils.readBytes(filePath);
            if (data == null) {
                return;
            }
            runOnUiThread(() -> showHex(contentView, data));
        } catch (IOException ignore) {
        }
    }

    private static void showHex(ContentHexView contentView, byte[] data) {
        // Passes the file length plus one as the second argument, so a 100-byte file gives 101,
        // where ContentDetailFragment passes its 32 KiB read cap.
        contentView.setData(ByteBuffer.wrap(data), data.length + 1);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() == null) {
            return;
        }
        filePath = getArguments().getString(STATE_FILE_PATH);
    }
}
