/*
 * Lists the headers of a rewrite rule in a SimulateListView, with an empty-state view attached as
 * list header and an add button as footer. setEntries fills the adapter from captured entries
 * marked TYPE_FOLLOW, and it must run before getHeaders, getContentInfo or updateContentLength,
 * because the adapter is only created there. Adding and editing both open HttpEditorHeaderActivity
 * through the host fragment, with request codes 768 and 769. The fragment must forward results to
 * onActivityResult, which appends or replaces a TYPE_CUSTOM entry. getContentInfo turns the
 * current entries into HttpHeader objects for ContentInfo.parse.
 */
package com.torrorio.httpcanary.ui.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.github.valrelia.netbare.http.packet.HttpHeader;
import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.model.ContentInfo;
import com.torrorio.httpcanary.ui.editor.HttpEditorHeaderActivity;
import com.torrorio.httpcanary.widget.SimulateListView;
import com.torrorio.common.util.CollectionUtils;
import com.httpcanary.pro.R;

import java.util.ArrayList;
import java.util.List;

public class RewritePluginEditorHeaderView extends LinearLayout {

    // XOR-encoded string table, read through decodeString(start, end, key).
    private static short[] encodedStrings = {-1620, -1629, -1617, -1625, -18, -7, -12, -19, -3, -8495, -8498, -8494, -8504, -8491,
            -8504, -8498, -8497, -7589, -7596, -7592, -7600, -5233, -5224, -5227, -5236, -5220, -7306, -7334, -7333,
            -7359, -7344, -7333, -7359, -7400, -7303, -7344, -7333, -7342, -7359, -7331};

    private Fragment fragment;

    private SimulateListView listView;
    private View emptyView;
    private View addView;
    private HeaderKeyValueAdapter adapter;

    private static String decodeString(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encodedStrings[start + i] ^ key);
        }
        return new String(chars);
    }

    public RewritePluginEditorHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * May run from onFinishInflate before setEntries has created the adapter; in that case the
     * empty view is shown directly. Once the adapter exists, its notifyDataSetChanged override
     * decides that view's visibility.
     */
    private void refreshList() {
        if (listView == null) return;

        // The adapter is attached only once; later setEntries calls refill the same adapter
        // instead of creating a new one.
        if (listView.getAdapter() == null) {
            listView.setAdapter(adapter);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        addView.setVisibility(View.VISIBLE);
    }

    private void onAddClick(View v) {
        Intent intent = new Intent(getContext(), HttpEditorHeaderActivity.class);
        fragment.startActivityForResult(intent, 768);
    }

    /**
     * Returns null when there are no entries; otherwise every entry, whatever its type, is passed
     * to ContentInfo.parse.
     */
    public ContentInfo getContentInfo() {
        List<RewriteKeyValue> headers = getHeaders();
        if (CollectionUtils.isEmpty(headers)) return null;

        List<HttpHeader> settingsHeaders = new ArrayList<>();
        for (RewriteKeyValue header : headers) {
            settingsHeaders.add(new HttpHeader(header.key, header.value));
        }
        return ContentInfo.parse(settingsHeaders);
    }

    public List<RewriteKeyValue> getHeaders() {
        return adapter.getItems();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        listView = findViewById(R.id.id021a);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        emptyView = inflater.inflate(R.layout.layout00c2, listView, false);
        addView = inflater.inflate(R.layout.layout00c1, listView, false);
        addView.setOnClickListener(this::onAddClick);

        listView.addHeaderView(emptyView);
        listView.addFooterView(addView);
        refreshList();
    }

    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return;

        if (requestCode == 768) {
            String key = data.getStringExtra(decodeString(0, 4, -1598));
            String value = data.getStringExtra(decodeString(4, 9, -104));
            // An empty or missing key drops the result, while an empty value is accepted.
            if (TextUtils.isEmpty(key)) return;

            adapter.addItem(new RewriteKeyValue(key, value, RewriteKeyValue.TYPE_CUSTOM));
            adapter.notifyDataSetChanged();
        } else if (requestCode == 769) {
            int pos = data.getIntExtra(decodeString(9, 17, -8543), 0);
            String key = data.getStringExtra(decodeString(17, 21, -7627));
            String value = data.getStringExtra(decodeString(21, 26, -5127));
            if (TextUtils.isEmpty(key)) return;
            // pos defaults to 0 when absent, and positions at or past the item count are ignored;
            // removing and reinserting at pos keeps the entry in its original place.
            if (pos >= adapter.getCount()) return;

            adapter.removeAt(pos);
            adapter.insertItem(new RewriteKeyValue(key, value, RewriteKeyValue.TYPE_CUSTOM), pos);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Scans every entry for the decoded header name, ignoring case, and the last match wins. A
     * negative length sets that entry back to TYPE_FOLLOW and leaves its value; for example, 1234
     * makes it TYPE_CUSTOM with value "1234". With no match, nothing changes.
     */
    public final void updateContentLength(long length) {
        RewriteKeyValue contentLength = null;
        for (RewriteKeyValue header : getHeaders()) {
            if (header.key.equalsIgnoreCase(decodeString(26, 40, -7371))) {
                contentLength = header;
            }
        }
        if (contentLength != null) {
            if (length < 0) {
                contentLength.type = RewriteKeyValue.TYPE_FOLLOW;
            } else {
                contentLength.type = RewriteKeyValue.TYPE_CUSTOM;
                contentLength.value = String.valueOf(length);
            }
            adapter.notifyDataSetChanged();
        }
    }

    public final void setEntries(Fragment fragment, List<HttpCaptureRecord.Entry> headers) {
        this.fragment = fragment;

        // A null or empty list gives an empty adapter list, so the empty view is shown.
        List<RewriteKeyValue> values = new ArrayList<>(
                CollectionUtils.isEmpty(headers) ? 0 : headers.size());
        if (!CollectionUtils.isEmpty(headers)) {
            for (HttpCaptureRecord.Entry header : headers) {
                values.add(new RewriteKeyValue(header.name, header.value, RewriteKeyValue.TYPE_FOLLOW));
            }
        }
        if (adapter == null) {
            // Created with the fragment's activity, so the fragment must already be attached when
            // setEntries is called.
            adapter = new HeaderKeyValueAdapter(fragment.getActivity(), values);
        } else {
            adapter.setItems(values);
        }
        refreshList();
    }

    /**
     * Declared non-static so it can reach emptyView and fragment in the enclosing view.
     */
    private final class HeaderKeyValueAdapter extends KeyValueAdapter {

        // XOR-encoded string table, read through decodeString(start, end, key).
        private static short[] encodedStrings = {-5703, -5722, -5702, -5728, -5699, -5728, -5722, -5721, -6222, -6211, -6223, -6215,
                -2740, -2725, -2730, -2737, -2721};

        private static String decodeString(int start, int end, int key) {
            char[] chars = new char[end - start];
            for (int i = 0; i < end - start; i++) {
                chars[i] = (char) (encodedStrings[start + i] ^ key);
            }
            return new String(chars);
        }

        private HeaderKeyValueAdapter(Activity activity, List<RewriteKeyValue> data) {
            super(activity, data);
        }

        @Override
        public final void notifyDataSetChanged() {
            // After each data change, the empty view is shown only while the list has no items.
            super.notifyDataSetChanged();
            if (emptyView != null) {
                emptyView.setVisibility(isEmpty() ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        protected final void editValue(RewriteKeyValue item, int pos) {
            Intent intent = new Intent(getContext(), HttpEditorHeaderActivity.class);
            intent.putExtra(decodeString(0, 8, -5687), pos);
            intent.putExtra(decodeString(8, 12, -6180), item.key);
            intent.putExtra(decodeString(12, 17, -2758), item.value);
            fragment.startActivityForResult(intent, 769);
        }

        @Override
        protected final String getTitle() {
            return getContext().getString(R.string.str03a4);
        }
    }
}
