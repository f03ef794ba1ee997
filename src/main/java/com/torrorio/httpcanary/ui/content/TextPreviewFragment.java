/*
 * onCreate takes the file path from the fragment arguments, and onViewCreated skips missing or
 * empty files before reading on the background executor. The bytes read are handed back through
 * runOnUiThread and rendered by ContentTextView.showContent. The layout's root view must be a
 * ContentTextView, because onViewCreated casts the root to that type.
 */
package com.torrorio.httpcanary.ui.content;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrorio.common.util.IoUtils;
import com.torrorio.httpcanary.base.BaseFragment;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.httpcanary.pro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Shows at most the first 32 KiB of a file as text. path is only set from its arguments, so without
 * them nothing loads.
 */
public final class TextPreviewFragment extends BaseFragment {

    private static short[] encodedChars = {4619, 4634, 4615, 4619, 4640, 4633, 4630, 4627, 4634};
    /**
     * Built during static initialisation, so encodedChars must stay declared above it; otherwise
     * decodeString would see a null array. Callers store the path in the arguments under this key.
     */
    public static final String KEY_PATH = decodeString(0, 9, 4735);

    private static String decodeString(int offset, int offset2, int xorKey) {
        char[] chars = new char[offset2 - offset];
        for (int i = 0; i < offset2 - offset; i++) {
            chars[i] = (char) (encodedChars[offset + i] ^ xorKey);
        }

        return new String(chars);
    }

    private String path;

    private void renderBytes(ContentTextView textView, byte[] bytes, int length) {
        // Only the first length bytes are wrapped, so an unfilled tail of the buffer is never
        // shown.
        textView.showContent(getActivity(), ByteBuffer.wrap(bytes, 0, length), null);
    }

    private void loadFile(File file, ContentTextView textView) {
        // Load at most the first 32 KiB of the file.
        byte[] bytes = new byte[(int) Math.min(32 * 1024, file.length())];
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            // A single read may return fewer bytes than requested, and only that count is
            // rendered.
            int length = stream.read(bytes, 0, bytes.length);
            runOnUiThread(() -> renderBytes(textView, bytes, length));
        } catch (IOException ignored) {
        } finally {
            IoUtils.closeQuietly(stream);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.M, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (path == null) return;
        final File file = new File(path);
        // Rejecting empty files keeps the loader from reading into a zero-length buffer; the view
        // is simply left blank.
        if (!file.exists() || file.length() == 0) return;

        final ContentTextView textView = (ContentTextView) view;
        // The read runs off the main thread, and the text appears once runOnUiThread delivers it.
        BackgroundExecutor.execute(() -> loadFile(file, textView));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() == null) return;

        // The path is read here, before the view exists, so onViewCreated already has it when it
        // decides whether to load.
        path = getArguments().getString(KEY_PATH);
    }
}
