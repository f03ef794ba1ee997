/*
 * Previews WebSocket frames from a content URI once BasePreviewActivity has the needed permission.
 * loadPreview opens the URI through the ContentResolver, fills a FrameListAdapter through a
 * MessageReader and wires the list's tap and long-press handlers. A URI that cannot be opened
 * shows a dialog whose dismissal finishes the screen. Taps open binary frames in a separate
 * preview, and long presses copy text frames.
 */
package com.torrorio.httpcanary.ui.content;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.ui.capture.FrameListAdapter;
import com.torrorio.httpcanary.ui.preview.PreviewBinaryActivity;
import com.torrorio.httpcanary.utils.ClipboardUtils;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.torrorio.httpcanary.wire.MessageReader;
import com.torrorio.common.util.FileUtils;
import com.httpcanary.pro.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class WebSocketFilePreviewActivity extends BasePreviewActivity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Sliced by decodeString for the cache subfolder name and the intent extra key used in
     * onItemClick.
     */
    private static short[] encodedChars = {-25048, -25053, -25052, -25045, -25032, -25037, -21764, -21769, -21776, -21761, -21780,
            -21785, -21823, -21768, -21769, -21774, -21765};

    private MessageReader parser;
    private ListView listView;
    private FrameListAdapter adapter;

    /**
     * XORs each char in the slice from fromIndex to endIndex with key, as in the base class.
     */
    private static String decodeString(int fromIndex, int endIndex, int key) {
        char[] decodedChar = new char[endIndex - fromIndex];
        for (int i = 0; i < endIndex - fromIndex; ++i) {
            decodedChar[i] = (char) (encodedChars[fromIndex + i] ^ key);
        }
        return new String(decodedChar);
    }

    /**
     * Any dismissal of the open-failure dialog, by its button or otherwise, ends the activity.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (parser != null) {
            // Null when loadPreview was never reached or could not open the stream.
            parser.stop();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FrameListAdapter.FrameItem item = (FrameListAdapter.FrameItem) adapter.getItem(position);
        if (item instanceof FrameListAdapter.BinaryFrameItem) {
            Intent intent = new Intent(this, PreviewBinaryActivity.class);
            // Writes the payload to a file named by the current time in milliseconds in an
            // external cache subfolder, then hands its path to the binary preview.
            File dir = new File(getExternalCacheDir(), decodeString(0, 6, -25014));
            File dst = new File(dir, String.valueOf(System.currentTimeMillis()));
            byte[] data = ((FrameListAdapter.BinaryFrameItem) item).data;
            FileUtils.writeBytes(dst.getPath(), data, false);
            intent.putExtra(decodeString(6, 17, -21858), dst.getPath());
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        FrameListAdapter.FrameItem item = (FrameListAdapter.FrameItem) adapter.getItem(position);
        if (item instanceof FrameListAdapter.TextFrameItem) {
            if (ClipboardUtils.copyToClipboard(((FrameListAdapter.TextFrameItem) item).text)) {
                ToastUtils.showShort(listView, R.string.str00c2);
            } else {
                ToastUtils.showShort(listView, R.string.str00c1);
            }
        }
        // Consumes the long press so it is not also treated as a tap.
        return true;
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.layout0039;
    }

    @Override
    protected final void loadPreview(Uri uri) {
        InputStream stream;
        try {
            stream = getContentResolver().openInputStream(uri);
            // openInputStream can return null; turning that into FileNotFoundException sends it
            // down the same dialog path.
            if (stream == null) throw new FileNotFoundException(uri.toString());
        } catch (FileNotFoundException e) {
            // When the helper reports the activity as finished, the method returns without showing
            // a dialog or loading anything.
            if (com.torrorio.common.util.ToastUtils.isActivityFinished(this)) {
                return;
            }
            new ListeningDialogBuilder(this)
                    .setMessage(R.string.str0130)
                    .setPositiveButton(R.string.str00de, null)
                    .setOnDismissListener(this::onDialogDismissed)
                    .create().show();
            return;
        }

        // Init view
        adapter = new FrameListAdapter(this);
        listView = findViewById(R.id.id02f8);
        // No scroll listener is set here, so the list keeps the always-scroll transcript mode.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setAdapter(adapter);

        // Parse content
        parser = new MessageReader(stream, adapter);
        parser.start();
    }
}
