/*
 * Shows the HTTP headers held by HeaderAdapter as a list, with an empty-state row above it and an
 * add row below it. Tapping the add row or a header starts HttpEditorHeaderActivity for a result
 * through the hosting Activity, using request code 768 for an add and 769 for an edit. A long
 * press asks for confirmation and then removes the header. The adapter and editable fields are
 * public and set from outside, and updateViews must run after they change. It does nothing until
 * onFinishInflate has found the list. updateBodyLength keeps a length header in step with a body
 * length unless the encoding header's value already implies the length.
 */
package com.torrorio.httpcanary.ui.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.valrelia.netbare.http.packet.HttpHeader;
import com.torrorio.httpcanary.model.ContentInfo;
import com.torrorio.httpcanary.model.TransferEncoding;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.torrorio.httpcanary.widget.SimulateListView;
import com.torrorio.common.util.BaseItemAdapter;
import com.torrorio.common.util.CollectionUtils;
import com.httpcanary.pro.R;

import java.util.List;

public class HttpEditorHeaderView extends LinearLayout {

    public HeaderAdapter adapter;
    private SimulateListView listView;
    private View addView;
    private View emptyView;
    public boolean editable;

    public HttpEditorHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The activity starts only when the view's context is an Activity; in any other context the
     * click does nothing and no result comes back.
     */
    private void launchForResult(Intent intent, int requestCode) {
        Context context = getContext();
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        }
    }

    private void onAddClick(View view) {
        launchForResult(new Intent(getContext(), HttpEditorHeaderActivity.class), 768);
    }

    /**
     * Returns null instead of parsing when CollectionUtils.isEmpty reports the header list empty.
     */
    public ContentInfo getContentInfo() {
        List<HttpHeader> headers = getHeaders();
        if (CollectionUtils.isEmpty(headers)) return null;
        return ContentInfo.parse(headers);
    }

    /**
     * Reads straight from the public adapter field, so it fails if that field was never assigned.
     */
    public List<HttpHeader> getHeaders() {
        return adapter.getItems();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        listView = findViewById(R.id.id00a8);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The list is passed as the parent with attachToRoot false, so layout params come from the
        // list while addHeaderView and addFooterView below do the attaching.
        emptyView = inflater.inflate(R.layout.layout00c2, listView, false);
        addView = inflater.inflate(R.layout.layout00c1, listView, false);
        addView.setOnClickListener(view -> HttpEditorHeaderView.this.onAddClick(view));
        listView.addHeaderView(emptyView);
        listView.addFooterView(addView);
        updateViews();
    }

    public final void updateViews() {
        // Calls made before inflation finishes are skipped because the child views are still null;
        // onFinishInflate calls this again once they exist.
        if (listView == null) return;
        // The adapter is attached only once, so after that the list keeps whichever adapter it got
        // first.
        if (listView.getAdapter() == null) {
            listView.setAdapter(adapter);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            // Without an adapter there are no rows, so the empty row is shown directly; with an
            // adapter, HeaderAdapter.notifyDataSetChanged sets its visibility.
            emptyView.setVisibility(View.VISIBLE);
        }
        // The add row appears only in editable mode, matching bindView, which attaches row
        // listeners only when editable.
        addView.setVisibility(editable ? View.VISIBLE : View.GONE);
    }

    /**
     * Scans all headers once, matching names case-insensitively against two decoded names; if
     * several headers share a name, the last one found is kept.
     */
    public final void updateBodyLength(long length) {
        HttpHeader encodingHeader = null;
        HttpHeader lengthHeader = null;
        for (HttpHeader header : adapter.getItems()) {
            if (header.name.equalsIgnoreCase(decodeString(0, 17, -9901))) {
                encodingHeader = header;
            } else if (header.name.equalsIgnoreCase(decodeString(17, 31, -1356))) {
                lengthHeader = header;
            }
        }

        // For example, with an encoding header whose value TransferEncoding.implicitLength
        // accepts, any length header is removed and none is added. Otherwise, for length 42, an
        // existing header valued "42" returns early without a refresh, while one valued "10" is
        // replaced in place.
        if (encodingHeader != null && TransferEncoding.implicitLength(encodingHeader.value)) {
            // The transfer encoding already implies the length, so an explicit length header is removed.
            if (lengthHeader != null) {
                adapter.removeItem(lengthHeader);
            }
        } else {
            // Otherwise add or replace the length header.
            HttpHeader header = new HttpHeader(decodeString(31, 45, -1333), String.valueOf(length));
            if (lengthHeader != null) {
                if (TextUtils.equals(header.value, lengthHeader.value)) {
                    return;
                }
                // Removing and then inserting at the same index keeps the header at its original
                // position.
                int idx = adapter.getItems().indexOf(lengthHeader);
                adapter.removeAt(idx);
                adapter.insertItem(header, idx);
            } else {
                // With no existing length header, the new one is appended after all the others.
                adapter.addItem(header);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Binds each HttpHeader to a name-and-value row and keeps the outer view's empty row visible
     * exactly when there are no items.
     */
    public final class HeaderAdapter extends BaseItemAdapter<HttpHeader> {

        private HeaderAdapter(Context context, List<HttpHeader> data) {
            super(context, data);
        }

        /**
         * The byte argument is ignored; it only tells this public overload apart from the private
         * constructor.
         */
        public HeaderAdapter(Context context, List data, byte unused) {
            this(context, data);
        }

        /**
         * The position, name and value go to the editor so that its result can be matched back to
         * this row.
         */
        private void onItemClick(int position, HttpHeader header, View v) {
            Intent intent = new Intent(context, HttpEditorHeaderActivity.class);
            intent.putExtra(decodeString(0, 8, -6055), position);
            intent.putExtra(decodeString(8, 12, -2155), header.name);
            intent.putExtra(decodeString(12, 17, -8064), header.value);
            launchForResult(intent, 769);
        }

        private boolean onItemLongClick(int position, View v) {
            new ListeningDialogBuilder(HttpEditorHeaderView.this.getContext())
                    .setMessage(R.string.str00f5)
                    .setPositiveButton(R.string.str00d6, (dialog, which) -> {
                        // Uses the position captured when the row was bound.
                        adapter.removeAt(position);
                        adapter.notifyDataSetChanged();
                    })
                    .setNegativeButton(R.string.str00d1, null)
                    .show();
            return true;
        }

        @Override
        protected final void bindView(View view, HttpHeader item, int position) {
            HttpHeader header = item;
            TextView nameView = findView(view, R.id.id00fb);
            nameView.setText(header.name);
            TextView valueView = findView(view, R.id.id00fc);
            valueView.setText(header.value);
            // The listeners are reset on every bind, so a recycled row view never keeps the
            // handlers of an earlier position or an editable state that has since changed; null
            // clears them.
            view.setOnClickListener(editable ? (v -> onItemClick(position, header, v)) : null);
            view.setOnLongClickListener(editable ? (v -> onItemLongClick(position, v)) : null);
        }

        @Override
        protected final int getLayoutId(int position) {
            return R.layout.layout0092;
        }

        @Override
        public final void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // emptyView stays null until onFinishInflate, so a notify before then only refreshes
            // the list.
            if (emptyView != null) {
                emptyView.setVisibility(isEmpty() ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * XORs each short from index start up to, but not including, end with key and narrows the
         * result to a char, so start 0 and end 8 give 8 chars. This inner copy shadows the outer
         * one inside the adapter.
         */
        private String decodeString(int start, int end, int key) {
            final short[] encodedChars = new short[]{-6103, -6090, -6102, -6096, -6099, -6096, -6090, -6089, -2053, -2060, -2056, -2064, -7946, -7967, -7956, -7947, -7963};
            char[] chars = new char[end - start];
            for (int idx = 0; idx < end - start; idx++) {
                chars[idx] = (char) (encodedChars[start + idx] ^ key);
            }
            return new String(chars);
        }
    }

    /**
     * Same algorithm as the adapter's copy, but with its own table; updateBodyLength is its only
     * caller.
     */
    private static String decodeString(int start, int end, int key) {
        final short[] encodedChars = new short[]{-9977, -9951, -9934, -9923, -9952, -9931, -9930, -9951, -9858, -9962, -9923, -9936, -9924, -9929, -9926, -9923, -9932, -1289, -1317, -1318, -1344, -1327, -1318, -1344, -1383, -1288, -1327, -1318, -1325, -1344, -1316, -1400, -1372, -1371, -1345, -1362, -1371, -1345, -1306, -1401, -1362, -1371, -1364, -1345, -1373};
        char[] chars = new char[end - start];
        for (int idx = 0; idx < end - start; idx++) {
            chars[idx] = (char) (encodedChars[start + idx] ^ key);
        }
        return new String(chars);
    }
}
