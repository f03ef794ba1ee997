/*
 * Edits the HTTP headers of a breakpoint editor as a list of name/value ActionItems. setHeaders
 * turns HttpHeader objects into items and installs or refreshes the inner HeaderAdapter. Tapping
 * the footer or an item opens HttpEditorHeaderActivity for a result. The hosting activity must
 * pass results on to onHeaderResult, which adds an item for request 768 or replaces one for
 * request 769. A header row shows while the list is empty, the footer acts as the add button, and
 * setHeaders must run before any add click or getHeaders, since it supplies the activity and the
 * adapter.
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

import com.github.valrelia.netbare.http.packet.HttpHeader;
import com.torrorio.httpcanary.ui.editor.HttpEditorHeaderActivity;
import com.torrorio.httpcanary.widget.SimulateListView;
import com.torrorio.common.util.CollectionUtils;
import com.httpcanary.pro.R;

import java.util.ArrayList;
import java.util.List;

public class BreakpointEditorHeaderView extends LinearLayout {
    /**
     * Table that $ turns into the intent extra keys shared with the header editor screen.
     */
    private static short[] $ = {-1986,-1999,-1987,-1995,-6672,-6681,-6678,-6669,-6685,-5832,-5849,-5829,-5855,-5828,-5855,-5849,-5850,-8331,-8326,-8330,-8322,-1049,-1040,-1027,-1052,-1036,};
    private SimulateListView listView;
    private View headerEmpty, footerEmpty;
    private HeaderAdapter adapter;
    /**
     * Host activity from setHeaders; editor screens start through it because
     * startActivityForResult belongs to Activity, and its results come back via onHeaderResult.
     */
    private Activity activity;

    public BreakpointEditorHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        listView = findViewById(R.id.id0051);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        headerEmpty = inflater.inflate(R.layout.layout00c2, listView, false);
        footerEmpty = inflater.inflate(R.layout.layout00c1, listView, false);
        // The footer row is the add button.
        footerEmpty.setOnClickListener(this::onAddClick);
        listView.addHeaderView(headerEmpty);
        listView.addFooterView(footerEmpty);
        // At inflate time the adapter can still be null, in which case updateList just shows the
        // empty header.
        updateList();
    }

    private void onAddClick(View v) {
        Intent intent = new Intent(getContext(), HttpEditorHeaderActivity.class);
        // Request code 768 marks an add, and onHeaderResult matches it.
        activity.startActivityForResult(intent, 768);
    }

    private void updateList() {
        if (listView == null) return;
        // The adapter is installed only once; later setHeaders calls reuse it through setItems.
        if (listView.getAdapter() == null) {
            listView.setAdapter(adapter);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            // With no adapter yet, the list counts as empty, so the empty-state header is shown
            // directly.
            headerEmpty.setVisibility(View.VISIBLE);
        }
        footerEmpty.setVisibility(View.VISIBLE);
    }

    public List<ActionItem> getHeaders() {
        // Requires setHeaders to have created the adapter.
        return adapter.getItems();
    }

    public final void setHeaders(Activity activity, List<HttpHeader> headers) {
        this.activity = activity;
        List<ActionItem> items = new ArrayList<>(
                CollectionUtils.isEmpty(headers) ? 0 : headers.size());
        if (!CollectionUtils.isEmpty(headers)) {
            for (HttpHeader header : headers) {
                items.add(new ActionItem(header.name, header.value));
            }
        }
        // Reusing the adapter keeps the list bound to a single instance, which is why updateList
        // installs it only when the list has none.
        if (adapter == null) {
            adapter = new HeaderAdapter(activity, items);
        } else {
            adapter.setItems(items);
        }
        updateList();
    }

    public final void onHeaderResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK: {
                switch (requestCode) {
                    case 768: {
                        if (adapter == null) return;
                        // For an add, an empty header name drops the result; the value may be
                        // null.
                        String key = data.getStringExtra($(0, 4, -1968));
                        String value = data.getStringExtra($(4, 9, -6778));
                        if (TextUtils.isEmpty(key)) break;
                        adapter.addItem(new ActionItem(key, value));
                        adapter.notifyDataSetChanged();
                        break;
                    }
                    case 769: {
                        if (adapter == null) return;
                        // The index comes from the extra that editItem sent, or 0 when it is
                        // missing.
                        int index = data.getIntExtra($(9, 17, -5816), 0);
                        String key = data.getStringExtra($(17, 21, -8421));
                        String value = data.getStringExtra($(21, 26, -1135));
                        // Only an index inside the current list is replaced; an empty name also
                        // drops the edit.
                        if (TextUtils.isEmpty(key) || index >= adapter.getCount()) break;
                        adapter.removeAt(index);
                        // Removing and then inserting at the same index keeps the position:
                        // editing item 2 of 5 leaves 5 items, with the new one at 2.
                        adapter.insertItem(new ActionItem(key, value), index);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
                // Results other than RESULT_OK, and unknown request codes, are ignored.
                break;
            }
        }
    }

    /**
     * Gives ActionItemAdapter a title and an edit action that opens the header editor, and keeps
     * the empty-state header in step with the data.
     */
    private final class HeaderAdapter extends ActionItemAdapter {
        private static short[] $ = {-557,-564,-560,-566,-553,-566,-564,-563,-4008,-4009,-4005,-4013,-5535,-5514,-5509,-5534,-5518,};
        private HeaderAdapter(Activity activity, List<ActionItem> items) {
            super(activity, items);
        }
        @Override
        protected final String getTitle() {
            return activity.getString(R.string.str03a4);
        }
        @Override
        protected final void editItem(ActionItem item, int index) {
            Intent intent = new Intent(activity, HttpEditorHeaderActivity.class);
            // Sending the index lets result 769 replace the same position.
            intent.putExtra($(0, 8, -605), index);
            intent.putExtra($(8, 12, -4042), item.title);
            intent.putExtra($(12, 17, -5609), item.summary);
            BreakpointEditorHeaderView.this.activity.startActivityForResult(intent, 769);
        }
        @Override
        public final void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            if (headerEmpty != null) {
                // Each data change shows the empty header only while no items remain.
                headerEmpty.setVisibility(isEmpty() ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Same XOR string builder as the outer class, over this adapter's own table.
         */
        private static String $(int start, int end, int key) { char[] arr = new char[end - start]; for (int i = 0; i < end - start; i++) arr[i] = (char) ($[start + i] ^ key); return new String(arr); }

    }
    /**
     * Builds end - start chars from the table, each entry XORed with key.
     */
    private static String $(int start, int end, int key) { char[] arr = new char[end - start]; for (int i = 0; i < end - start; i++) arr[i] = (char) ($[start + i] ^ key); return new String(arr); }

}
