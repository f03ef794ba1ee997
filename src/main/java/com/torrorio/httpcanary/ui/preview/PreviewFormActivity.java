/*
 * Lists the query parameters of a URI from the intent as name-value rows and can save the raw
 * query string to external storage. onCreate expands the parameters into pairs and binds them to a
 * SimulateListView through an anonymous BaseItemAdapter, which also installs tap and long-tap
 * handlers on each row. onPermissionGranted writes the query on BackgroundExecutor, and the save
 * confirmation is shown on the UI thread.
 */
package com.torrorio.httpcanary.ui.preview;

import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.torrorio.httpcanary.base.AppBaseActivity;
import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.ui.menu.DetailMenu;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.torrorio.httpcanary.utils.ClipboardUtils;
import com.torrorio.httpcanary.widget.SimulateListView;
import com.torrorio.common.util.BaseItemAdapter;
import com.torrorio.common.util.CollectionUtils;
import com.torrorio.common.util.FileUtils;
import com.httpcanary.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PreviewFormActivity extends AppBaseActivity {

    private static short[] encodedChars = new short[]{3029, 3026, 3017, -2889, -2933, -2933, -2929, -2884, -2914, -2927, -2914, -2931, -2938, -2864, -2919, -2928, -2931, -2926, -2864, -4746, -4737, -4766, -4739, -4801, -666, -708, -720, -708
    };

    /**
     * Callers must put the URI as a Parcelable under this key; onCreate finishes when it is
     * missing.
     */
    public static final String EXTRA_URI = decode(0, 3, 2976);

    /**
     * Set in onCreate and read again by onPermissionGranted and saveFormToFile.
     */
    private Uri uri;
    private SimulateListView listView;

    // Decodes an XOR-obfuscated string from encodedChars.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encodedChars[start + i] ^ key);
        }
        return new String(chars);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout004c);
        final Uri uri = getIntent().getParcelableExtra(EXTRA_URI);
        if (uri == null) {
            finish();
            return;
        }
        this.uri = uri;
        List<Pair<String, String>> pairs = new ArrayList<>();
        // Each name yields one pair per value, keeping repeats: for a query a=1&a=2&b=3 the list
        // is (a,1), (a,2), (b,3). A name whose value list is empty still appears once with a null
        // value.
        for (String name : uri.getQueryParameterNames()) {
            List<String> values = uri.getQueryParameters(name);
            if (CollectionUtils.isEmpty(values)) {
                pairs.add(new Pair<>(name, (String) null));
            } else {
                for (String value : values) {
                    pairs.add(new Pair<>(name, value));
                }
            }
        }
        listView = findViewById(R.id.id01e9);
        listView.setAdapter(new BaseItemAdapter<Pair<String, String>>(this, pairs) {
            @Override
            protected final void bindView(final View convertView, final Pair<String, String> object, final int position) {
                final Pair<String, String> item = object;
                final TextView nameText = convertView.findViewById(R.id.id0205);
                nameText.setText(item.first);
                final TextView valueText = convertView.findViewById(R.id.id0206);
                valueText.setText(item.second);

                // Listeners are set on every bind because a row view may be reused for another
                // item; each bind replaces them with handlers for the current pair.
                convertView.setOnClickListener((v) -> showItemDialog(item, v));
                convertView.setOnLongClickListener((v) -> copyItem(item, v));
            }

            private void showItemDialog(final Pair<String, String> item, final View anchor) {
                DetailMenu dropdownMenu = new DetailMenu(PreviewFormActivity.this, item.first, item.second, PreviewFormActivity.this.getString(R.string.str03a5));
                dropdownMenu.menu.show();
            }

            // Copies name, the separator string resource and value as one text; returning true
            // consumes the long press.
            private boolean copyItem(final Pair<String, String> item, final View anchor) {
                final String key = item.first;
                final String value = item.second;
                final String text = key +
                        PreviewFormActivity.this.getString(R.string.str03a5) +
                        value;
                showCopyResult(text);
                return true;
            }

            @Override
            protected final int getLayoutId(final int position) {
                return R.layout.layout00a0;
            }
        });
    }

    @Override
    public final void onPermissionGranted() {
        // Without a query there is nothing to save, so no file is created and no message is shown.
        final String queryString = uri.getQuery();
        if (queryString == null) {
            return;
        }
        // The file name is a decoded prefix, the current time in milliseconds and a decoded
        // suffix, placed under StoragePaths.externalRoot.
        final File target = new File(StoragePaths.externalRoot, decode(19, 24, -4848) + System.currentTimeMillis() + decode(24, 28, -696));
        BackgroundExecutor.execute(() -> saveFormToFile(target));
    }

    /**
     * Runs on the BackgroundExecutor thread, writes the query text to the target path and posts
     * onSaveDone to the UI thread once writeText returns.
     */
    private void saveFormToFile(final File target) {
        FileUtils.writeText(target.getPath(), uri.getQuery());
        PreviewFormActivity.this.runOnUiThread(() -> PreviewFormActivity.this.onSaveDone());
    }

    private void onSaveDone() {
        showMessage(decode(3, 19, -2817));
    }

    /**
     * Picks the toast message from ClipboardUtils's result and shows it anchored to listView.
     */
    private void showCopyResult(final String text) {
        int message;
        if (ClipboardUtils.copyToClipboard(text)) {
            message = R.string.str00c2;
        } else {
            message = R.string.str00c1;
        }
        ToastUtils.show(listView, message);
    }
}
