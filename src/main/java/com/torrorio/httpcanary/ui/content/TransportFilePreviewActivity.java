/*
 * Shows the content of a stream opened from a URI in the same chunk list used by
 * TransportContentActivity. loadPreview overrides a BasePreviewActivity hook that receives the
 * URI. It opens an input stream through the content resolver and hands it to a StreamReader that
 * feeds a ChunkListAdapter. If the stream cannot be opened, an error dialog appears and dismissing
 * it finishes the activity. The menu offers select-all and deselect-all, a tap on a chunk opens
 * the toggle/export dialog, and the reader is stopped in onDestroy.
 */
package com.torrorio.httpcanary.ui.content;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.torrorio.httpcanary.relay.StreamReader;
import com.torrorio.httpcanary.ui.menu.ItemListDialog;
import com.torrorio.httpcanary.ui.action.item.ActionWrapper;
import com.torrorio.httpcanary.ui.action.item.ListedAction;
import com.torrorio.httpcanary.ui.export.ItemToggleListener;
import com.torrorio.httpcanary.ui.export.SingleRecordExporter;
import com.torrorio.httpcanary.ui.capture.ChunkListAdapter;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.torrorio.httpcanary.widget.SelectionListView;
import com.torrorio.common.util.ToastUtils;
import com.httpcanary.pro.R;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class TransportFilePreviewActivity extends BasePreviewActivity implements AdapterView.OnItemClickListener {

    @SuppressWarnings("ALL")
    private static short[] encodedStrings = new short[] {4559, 4557, 4560, 4555, 4560, 4572, 4560, 4563};

    /**
     * Same XOR scheme as the other screens, over this class's own table: end - start characters,
     * each an entry XOR-ed with k.
     */
    private static String decodeString(int start, int end, int k) {
        char[] cArr = new char[(end - start)];
        for (int i = 0; i < end - start; i++) {
            cArr[i] = (char) (((int) encodedStrings[start + i]) ^ k);
        }
        return new String(cArr);
    }

    public static final String EXTRA_PATH = decodeString(0, 8, 4543);

    /**
     * These are assigned only after the stream opens, so all three stay null on the error path;
     * onDestroy checks streamReader before stopping it.
     */
    private StreamReader streamReader;
    private ChunkListAdapter adapter;
    private SelectionListView listView;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both selection items act on the adapter and then fall through to the superclass call.
        if (item.getItemId() == R.id.id0199) {
            adapter.deselectAll();

        } else if (item.getItemId() == R.id.id0198) {
            adapter.selectAll();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (!listView.exitSelection()) {
            super.onBackPressed();
        }
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.layout0038;
    }

    @Override
    protected final void loadPreview(Uri uri) {
        InputStream in;
        try {
            in = getContentResolver().openInputStream(uri);
            // openInputStream can return null, and that case is turned into FileNotFoundException
            // so one error path covers both.
            if (in == null) throw new FileNotFoundException(uri.toString());
        } catch (FileNotFoundException e) {
            // The dialog is skipped when ToastUtils reports the activity as finished. The negative
            // button has no handler of its own, so closing the dialog in any way reaches
            // onErrorDialogDismissed and finishes the activity.
            if (!ToastUtils.isActivityFinished(this)) {
                new ListeningDialogBuilder(this)
                        .setMessage(R.string.str0130)
                        .setNegativeButton(R.string.str00de, null)
                        .setOnDismissListener(this::onErrorDialogDismissed)
                        .show();
            }
            // The list is never set up on this path; the activity ends only when the dialog is
            // dismissed.
            return;
        }

        adapter = new ChunkListAdapter(this);
        listView = findViewById(R.id.id02d2);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        // Wired the same way as TransportContentActivity: the listener is set before the reader
        // starts delivering chunks.
        adapter.listener = listView;
        streamReader = new StreamReader(in, adapter);
        streamReader.start();
    }

    private void onErrorDialogDismissed(DialogInterface dialog) {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (streamReader != null) {
            streamReader.stop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu000b, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Builds the same two actions per tapped position as TransportContentActivity: a selection
        // toggle and a single-chunk export.
        new ItemListDialog(this) {
            @Override
            public final List<ListedAction> buildItems(Activity activity) {
                return Arrays.asList(
                        new ItemToggleListener(activity, adapter, position),
                        new ActionWrapper(TransportFilePreviewActivity.this, new SingleRecordExporter(activity, adapter.getItem(position)))
                );
            }
        }.show();
    }
}
