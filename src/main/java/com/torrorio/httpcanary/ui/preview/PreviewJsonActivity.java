/*
 * Shows a JSON file from an intent URI as an expandable tree and can copy that file into external
 * storage. onCreate checks the URI, registers the item-click listener and starts loadJson on a
 * background thread. loadJson parses the file and posts either the tree or an error dialog back to
 * the UI thread; showJson then installs a JsonTreeAdapter that carries the view's click listener.
 * Item clicks split the row text into a name and a value. An options item expands or collapses the
 * whole tree. onPermissionGranted copies the file in the background under a timestamped name.
 */
package com.torrorio.httpcanary.ui.preview;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonParseException;
import com.torrorio.common.util.FileUtils;
import com.torrorio.common.util.IoUtils;
import com.torrorio.httpcanary.base.AppBaseActivity;
import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.ui.menu.DetailMenu;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.torrorio.httpcanary.utils.ClipboardUtils;
import com.torrorio.httpcanary.utils.Logger;
import com.torrorio.httpcanary.widget.JsonRecyclerView;
import com.torrorio.httpcanary.widget.JsonTreeAdapter;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.httpcanary.pro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class PreviewJsonActivity extends AppBaseActivity {
    /**
     * Packed character data; decode turns slices of it into the class's strings, each slice with
     * its own key.
     */
    private static short[] scrambledTable = {552, 559, 564, 4845, 4838, 4847, 4860, 4861, 4843, 4858, -2160, -2166, -2160, -7724,
            -7730, -7724, -3707, -3681, -3707, -7508, -7498, -7508, -8150, -8170, -8170, -8174, -8159, -8189, -8180,
            -8189, -8176, -8165, -8115, -8184, -8175, -8179, -8180, -8115, -9155, -9166, -9161, -9154, -3019, -3028,
            -3024, -3023, -2960, -7432, -7492, -7515, -7495, -7496};

    public static final String EXTRA_URI = decode(0, 3, 605);
    public static final String EXTRA_CHARSET = decode(3, 10, 4750);
    private JsonRecyclerView recyclerView;
    private Uri uri;

    /**
     * Each output char is the table entry at start + i XORed with key and narrowed to a char,
     * giving end - start chars.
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
        setContentView(R.layout.layout004e);

        // Without a URI there is nothing to load, so the activity closes at once.
        Uri uri = getIntent().getParcelableExtra(EXTRA_URI);
        if (uri == null) {
            finish();
            return;
        }
        this.uri = uri;

        recyclerView = findViewById(R.id.id01ec);
        // The listener has to be on the view before showJson runs, because showJson copies it into
        // the new adapter.
        recyclerView.setOnJsonItemClickListener(this::onJsonItemClick);

        // When the path is null no load starts and the screen stays empty.
        if (uri.getPath() != null) {
            BackgroundExecutor.execute(this::loadJson);
        }
    }

    /**
     * Runs off the UI thread. It reads the file at uri's path, using FileReader's default charset
     * when no charset extra is given and otherwise the named charset, and parses it with Gson.
     * Then it posts either the tree or an error dialog back to the UI thread.
     */
    private void loadJson() {
        JsonElement rootElement = null;

        new JsonParser();
        InputStream is = null;
        Reader reader = null;
        try {
            String charset = getIntent().getStringExtra(EXTRA_CHARSET);
            if (charset == null) {
                reader = new FileReader(new File(uri.getPath()));
            } else {
                is = new FileInputStream(uri.getPath());
                // An unknown charset name throws UnsupportedEncodingException, an IOException, so
                // it reaches the same error dialog as a failed read.
                reader = new InputStreamReader(is, charset);
            }
            rootElement = JsonParser.parseReader(reader);
        } catch (IOException | JsonParseException e) {
            Logger.logError(e);
            String errorMessage = e.getMessage();
            // A dialog is built and shown on the UI thread only; this method runs in the background.
            runOnUiThread(() -> new ListeningDialogBuilder(this)
                    .setMessage(getString(R.string.str02e8, errorMessage))
                    .setNegativeButton(R.string.str00de, this::onErrorDialogConfirm)
                    .setCancelable(false)
                    .show());
        } finally {
            // Both are closed whichever branch opened them; the one left null is passed as null.
            IoUtils.closeQuietly(is);
            IoUtils.closeQuietly(reader);
        }

        // After any failure rootElement is still null, so no tree is posted to the UI thread.
        if (rootElement == null) return;
        // Copied into a final local so the lambda can capture it.
        final JsonElement root = rootElement;
        runOnUiThread(() -> showJson(root));
    }

    private void showJson(JsonElement element) {
        JsonRecyclerView view = recyclerView;
        // The adapter copies the view's click listener, so taps on rows reach onJsonItemClick.
        JsonTreeAdapter adapter = new JsonTreeAdapter(view.getContext(), element);
        adapter.itemClickListener = view.jsonItemClickListener;
        view.setAdapter(adapter);
    }

    /**
     * A load error leaves nothing to show, so confirming the dialog also closes the activity.
     */
    private void onErrorDialogConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    /**
     * Splits at the first match of a fixed three-character separator. Content without the
     * separator, or ending with it, is ignored. For example, with 10 chars and the separator found
     * at index 7, 7 equals 10 - 3, so the value would be empty and the method returns.
     */
    private void onJsonItemClick(String content) {
        if (TextUtils.isEmpty(content)) return;
        int splitIndex = content.indexOf(decode(10, 13, -2128));
        if (splitIndex < 0 || splitIndex == content.length() - decode(13, 16, -7692).length()) {
            return;
        }
        String name = content.substring(0, splitIndex);
        // The value starts just past the three separator chars.
        String value = content.substring(splitIndex + decode(16, 19, -3675).length());

        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
            // When both halves are non-empty, a DetailMenu is shown instead of the copy dialog.
            new DetailMenu(this, name, value, decode(19, 22, -7540)).menu.show();
            return;
        }
        // Without both a name and a value, offer to copy the whole item
        new ListeningDialogBuilder(this)
                .setMessage(content)
                .setNegativeButton(R.string.str00d3, null)
                .setPositiveButton(R.string.str00d5, (dialog, which) -> {
                    // The toast reports whether the clipboard copy succeeded.
                    boolean success = ClipboardUtils.copyToClipboard(content);
                    int resId = success ? R.string.str00c2 : R.string.str00c1;
                    ToastUtils.showMessage(recyclerView, resId);
                }).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu0016, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The checked state before the flip decides the action: checked expands every node and
        // unchecked collapses every node. The flip below then updates the title and icon to match
        // the new state.
        if (item.getItemId() == R.id.id018c) {
            JsonTreeAdapter adapter;
            if (item.isChecked()) {
                if (recyclerView.getAdapter() != null) {
                    adapter = (JsonTreeAdapter) recyclerView.getAdapter();
                    if (adapter.rootNode != null) {
                        adapter.setExpandedRecursive(adapter.rootNode, true);
                        // Expansion flags alone do not change the list; the visible rows must be
                        // flattened again before notifyDataSetChanged, or the list keeps showing
                        // stale rows.
                        adapter.visibleRows = adapter.flattenVisibleRows();
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                if (recyclerView.getAdapter() != null) {
                    adapter = (JsonTreeAdapter) recyclerView.getAdapter();
                    if (adapter.rootNode != null) {
                        adapter.setExpandedRecursive(adapter.rootNode, false);
                        adapter.visibleRows = adapter.flattenVisibleRows();
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            item.setChecked(!item.isChecked());
            item.setTitle(item.isChecked() ? R.string.str021b : R.string.str0225);
            item.setIcon(item.isChecked() ? R.drawable.draw0135 : R.drawable.draw0117);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPermissionGranted() {
        // Copies only when the scheme equals the fixed decoded string and a path exists.
        if (!decode(38, 42, -9125).equals(uri.getScheme())
                || uri.getPath() == null) {
            return;
        }

        final File source = new File(uri.getPath());
        // The target name is a fixed prefix, the current time in milliseconds and a fixed suffix.
        final File target = new File(StoragePaths.externalRoot,
                decode(42, 47, -2977) + System.currentTimeMillis() + decode(47, 52, -7466));

        // Copy in the background, then report the result on the UI thread
        BackgroundExecutor.execute(() -> {
            try {
                FileUtils.copyFile(source, target);
                runOnUiThread(this::onSaveSuccess);
            } catch (IOException ignored) {
                // Copy failures go through the refused-permission callback.
                runOnUiThread(this::onPermissionDenied);
            }
        });
    }

    private void onSaveSuccess() {
        showMessage(decode(22, 38, -8094));
    }
}
