/*
 * Shows and edits the capture target host list, where each host is marked as included (type 1) or
 * excluded (type 2). onCreate fills the list from Capture's included hosts and then its excluded
 * hosts. Adds, edits, type toggles, deletes and clear-all change only the adapter and set the
 * modified flag. Adding and editing both go through AddTargetHostActivity, and pendingHost records
 * which entry an edit result should overwrite. On back, if anything changed, the items are split
 * by type and written to Capture before the activity finishes with RESULT_OK.
 */
package com.torrorio.httpcanary.ui.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrorio.httpcanary.base.BaseSelectActivity;
import com.torrorio.httpcanary.capture.Capture;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.torrorio.common.util.BaseItemAdapter;
import com.torrorio.common.util.CollectionUtils;
import com.httpcanary.pro.R;

import java.util.ArrayList;
import java.util.List;

public final class TargetHostListActivity extends BaseSelectActivity<TargetHostListActivity.TargetHost> {
    /**
     * Character data for decode; each string is a slice read with its own key, so the start, end
     * and key in every call must match this array.
     */
    private static short[] ENCODED_CHARS = {
            1150, 1128, 1121, 1128, 1134, 1145, 1128, 1129, 1106, 1125, 1122, 1150, 1145, 1150,
            -4279, -4274, -4270, -4267, -26357, -26356, -26352, -26345,
    };
    /**
     * Extra under which the full current host list is passed to AddTargetHostActivity, both for
     * adds and for edits.
     */
    public static final String EXTRA_TARGET_HOSTS = decode(0, 14, 1037);
    /**
     * Null until onCreateOptionsMenu runs, which is why every later use checks it for null first.
     */
    private MenuItem clearMenuItem;
    /**
     * Set by every edit; onBackPressed uses it to decide whether to rewrite Capture or leave the
     * back press to the default behavior.
     */
    private boolean modified;
    /**
     * Host of the entry being edited; null means the next result is a new host. It is set after
     * startActivityForResult and cleared once a result is applied.
     */
    private String pendingHost;

    /**
     * Mutable row model: edits and toggles change host and type in place on the same object the
     * adapter holds.
     */
    static final class TargetHost {
        String host;
        // 1: included host, 2: excluded host
        int type;

        private TargetHost(String host, int type) {
            this.host = host;
            this.type = type;
        }

        /**
         * The byte argument is ignored and only forwards to the private constructor.
         */
        TargetHost(String host, int type, byte unused) {
            this(host, type);
        }
    }

    // XOR-decodes the slice [start, end) of ENCODED_CHARS with the given key
    private static String decode(int start, int end, int key) {
        // Output length is end - start; for example, decode(0, 14, key) yields 14 characters.
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (ENCODED_CHARS[start + index] ^ key);
        }
        return new String(chars);
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results or a missing intent leave the list and the modified flag untouched.
        if (resultCode == RESULT_OK && data != null) {
            String host = data.getStringExtra(decode(18, 22, -26269));
            if (host == null) {
                return;
            }
            // In edit mode, the first item whose host equals pendingHost takes the new host. If
            // none matches, nothing is renamed, but modified is still set.
            if (pendingHost != null) {
                for (TargetHost item : adapter.getItems()) {
                    if (pendingHost.equals(item.host)) {
                        item.host = host;
                        break;
                    }
                }
                pendingHost = null;
            } else {
                // New hosts are inserted at the top and marked as included.
                adapter.insertItem(new TargetHost(host, 1, (byte) 0), 0);
            }

            // Goes through the adapter override so the dimming flag is recomputed before rows
            // rebind.
            adapter.notifyDataSetChanged();
            if (clearMenuItem != null) {
                clearMenuItem.setVisible(!CollectionUtils.isEmpty(adapter.getItems()));
            }
            modified = true;
        }
    }

    @Override
    public final void onBackPressed() {
        // With no changes, back behaves normally and Capture is not touched.
        if (modified) {
            List<TargetHost> items = adapter.getItems();
            // An empty list stores null for both lists rather than two empty lists.
            if (!CollectionUtils.isEmpty(items)) {
                List<String> includeHosts = new ArrayList<>();
                List<String> excludeHosts = new ArrayList<>();
                for (TargetHost item : items) {
                    // Items with a type other than 1 or 2 end up in neither list.
                    if (item.type == 1) {
                        includeHosts.add(item.host);
                    } else if (item.type == 2) {
                        excludeHosts.add(item.host);
                    }
                }
                Capture.getInstance().setIncludedApps(includeHosts);
                Capture.getInstance().setExcludedApps(excludeHosts);
            } else {
                Capture.getInstance().setIncludedApps(null);
                Capture.getInstance().setExcludedApps(null);
            }
            // Capture has already been updated here; the result only tells the caller that
            // something changed.
            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setEmptyText(R.string.str0386);
        List<TargetHost> items = new ArrayList<>();
        // Included hosts are added first, so included [a] and excluded [b] show as a, then b.
        List<String> includeHosts = Capture.getInstance().includedApps;
        if (!CollectionUtils.isEmpty(includeHosts)) {
            for (String host : includeHosts) {
                items.add(new TargetHost(host, 1, (byte) 0));
            }
        }
        List<String> excludeHosts = Capture.getInstance().excludedApps;
        if (!CollectionUtils.isEmpty(excludeHosts)) {
            for (String host : excludeHosts) {
                items.add(new TargetHost(host, 2, (byte) 0));
            }
        }
        setData(items);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu0004, menu);
        clearMenuItem = menu.findItem(R.id.id017e);
        // The clear action is shown only while the list has at least one item.
        clearMenuItem.setVisible(!CollectionUtils.isEmpty(adapter.getItems()));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The add action passes every current host to the add screen; request code 1 is used for
        // both adds and edits.
        if (item.getItemId() == R.id.id017b) {
            ArrayList<String> hosts = new ArrayList<>();
            for (TargetHost stored : adapter.getItems()) {
                hosts.add(stored.host);
            }
            Intent intent = new Intent(this, AddTargetHostActivity.class);
            intent.putStringArrayListExtra(EXTRA_TARGET_HOSTS, hosts);
            startActivityForResult(intent, 1);
            // Clearing pendingHost makes the coming result count as a new host rather than an
            // edit.
            pendingHost = null;
        } else if (item.getItemId() == R.id.id017e) {
            // The positive button only dismisses the dialog; the negative button performs the
            // clear.
            new ListeningDialogBuilder(this)
                    .setMessage(R.string.str0385)
                    .setPositiveButton(R.string.str00d1, null)
                    .setNegativeButton(R.string.str00d2, (dialog, which) -> clearAll(dialog, which))
                    .show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void onItemClick(Object object) {
        // The option array depends on the type; in onHostOptionSelected, index 0 toggles the type,
        // 1 edits and any other index asks to delete.
        final TargetHost target = (TargetHost) object;
        new ListeningDialogBuilder(this)
                .setTitle(R.string.str00af)
                .setItems(target.type == 2 ? R.array.array0019 : R.array.array001a,
                        (dialog, which) -> onHostOptionSelected(target, dialog, which))
                .show();
    }

    @Override
    protected final boolean onItemLongClick(Object object) {
        // Returning true consumes the long press so it does not also count as a click.
        confirmDelete((TargetHost) object);
        return true;
    }

    private void clearAll(DialogInterface dialog, int which) {
        // Only the adapter is emptied; Capture changes only when back is pressed.
        adapter.clear();
        adapter.notifyDataSetChanged();
        if (clearMenuItem != null) {
            clearMenuItem.setVisible(false);
        }
        modified = true;
    }

    private void confirmDelete(TargetHost target) {
        // Uses the same button layout as clear-all: the negative button deletes and the positive
        // one only dismisses.
        new ListeningDialogBuilder(this)
                .setMessage(R.string.str0387)
                .setPositiveButton(R.string.str00d1, null)
                .setNegativeButton(R.string.str00e3, (dialog, which) -> deleteHost(target, dialog, which))
                .show();
    }

    private void deleteHost(TargetHost target, DialogInterface dialog, int which) {
        // Removes the exact object that was clicked.
        adapter.removeItem(target);
        adapter.notifyDataSetChanged();
        if (clearMenuItem != null) {
            clearMenuItem.setVisible(!CollectionUtils.isEmpty(adapter.getItems()));
        }
        modified = true;
    }

    private void onHostOptionSelected(TargetHost item, DialogInterface dialog, int which) {
        // Index 0 swaps type 2 to 1 or type 1 to 2; items of any other type are left alone and do
        // not set modified.
        if (which == 0) {
            if (item.type == 2) {
                item.type = 1;
                adapter.notifyDataSetChanged();
                modified = true;
            } else if (item.type == 1) {
                item.type = 2;
                adapter.notifyDataSetChanged();
                modified = true;
            }
        } else if (which == 1) {
            ArrayList<String> hosts = new ArrayList<>();
            for (TargetHost stored : adapter.getItems()) {
                hosts.add(stored.host);
            }
            Intent intent = new Intent(this, AddTargetHostActivity.class);
            intent.putStringArrayListExtra(EXTRA_TARGET_HOSTS, hosts);
            // Also sends the host being edited under a second key, alongside the full list.
            intent.putExtra(decode(14, 18, -4319), item.host);
            startActivityForResult(intent, 1);
            // Remembered so that onActivityResult replaces this host instead of inserting a new
            // one.
            pendingHost = item.host;
        } else {
            confirmDelete(item);
        }
    }

    @Override
    protected final BaseItemAdapter<TargetHost> createAdapter() {
        return new BaseItemAdapter<TargetHost>(this) {
            // excluded hosts are dimmed while any included host exists
            private boolean hasIncludedHost;

            @Override
            public final void notifyDataSetChanged() {
                hasIncludedHost = false;
                for (TargetHost item : getItems()) {
                    if (item.type == 1) {
                        hasIncludedHost = true;
                        break;
                    }
                }
                super.notifyDataSetChanged();
            }

            @Override
            protected final void bindView(View view, TargetHost object, int index) {
                TargetHost item = object;
                ImageView iconView = findView(view, R.id.id02a2);
                if (item.type == 1) {
                    iconView.setImageResource(R.drawable.draw00fb);
                    view.setAlpha(1F);
                } else if (item.type == 2) {
                    iconView.setImageResource(R.drawable.draw012d);
                    // With a included and b excluded, b is drawn at half opacity; once a is
                    // deleted or toggled to excluded, b returns to full opacity on the next
                    // refresh.
                    view.setAlpha(hasIncludedHost ? 0.5F : 1F);
                } else {
                    // Rows of an unknown type show no icon but still show their host text.
                    iconView.setImageDrawable(null);
                }
                TextView hostText = findView(view, R.id.id02a3);
                hostText.setText(item.host);
            }

            @Override
            protected final int getLayoutId(int index) {
                // Every row uses the same layout whatever its index.
                return R.layout.layout00ab;
            }
        };
    }
}
