/*
 * Shows a request URL and its query parameters, as ActionItems in a list with an empty-state
 * header and an add footer. The url, adapter and activity fields are package-private and set
 * elsewhere in the package, after which updateUrl and updateList refresh the views. Both return
 * early before inflation. Footer clicks and item edits open HttpEditorQueryParameterActivity for a
 * result through the activity field, using request 513 for an add and 514 for an edit.
 */
package com.torrorio.httpcanary.ui.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorio.httpcanary.ui.editor.HttpEditorQueryParameterActivity;
import com.torrorio.httpcanary.widget.SimulateListView;
import com.httpcanary.pro.R;

import java.util.List;

public class BreakpointEditorURLView extends LinearLayout {
    /**
     * Text shown in the URL view; updateUrl must be called after it changes.
     */
    String url;
    private TextView urlText;
    private SimulateListView listView;
    private View headerEmpty, footerEmpty;
    /**
     * Set from within the package; until then updateList shows only the empty header and footer.
     */
    QueryParamAdapter adapter;
    Activity activity;

    public BreakpointEditorURLView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        urlText = findViewById(R.id.id0057);
        listView = findViewById(R.id.id0058);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        headerEmpty = inflater.inflate(R.layout.layout00cb, listView, false);
        footerEmpty = inflater.inflate(R.layout.layout00ca, listView, false);
        footerEmpty.setOnClickListener(this::onAddClick);
        listView.addHeaderView(headerEmpty);
        listView.addFooterView(footerEmpty);
        updateUrl();
        // Both methods null-check their views, so calls made before inflation do nothing and this
        // catches them up.
        updateList();
    }

    private void onAddClick(View v) {
        Intent intent = new Intent(getContext(), HttpEditorQueryParameterActivity.class);
        // Request code 513 marks an added parameter.
        activity.startActivityForResult(intent, 513);
    }

    final void updateUrl() {
        if (urlText == null) return;
        urlText.setText(url);
        // The URL text is display-only here.
        urlText.setClickable(false);
    }

    final void updateList() {
        if (listView == null) return;
        // The adapter is installed once; later calls only notify it.
        if (listView.getAdapter() == null) {
            listView.setAdapter(adapter);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            // With no adapter yet, the list counts as empty, so the empty-state header shows.
            headerEmpty.setVisibility(View.VISIBLE);
        }
        footerEmpty.setVisibility(View.VISIBLE);
    }

    public List<ActionItem> getQueryParameters() {
        // Requires the adapter field to have been set.
        return adapter.getItems();
    }

    /**
     * Gives ActionItemAdapter a title and an edit action that opens the query-parameter editor,
     * and keeps the empty header in step with the data.
     */
    final class QueryParamAdapter extends ActionItemAdapter {
        private static short[] $ = {-7415,-7402,-7414,-7408,-7411,-7408,-7402,-7401,-1145,-1143,-1131,-7854,-7867,-7864,-7855,-7871,};
        private QueryParamAdapter(Activity activity, List<ActionItem> items) {
            super(activity, items);
        }
        @Override
        protected final String getTitle() {
            return activity.getString(R.string.str03a5);
        }
        @Override
        protected final void editItem(ActionItem item, int index) {
            Intent intent = new Intent(activity, HttpEditorQueryParameterActivity.class);
            // Sending the index lets the edit result find the same position.
            intent.putExtra($(0, 8, -7303), index);
            intent.putExtra($(8, 11, -1044), item.title);
            intent.putExtra($(11, 16, -7900), item.summary);
            // Request code 514 marks an edit of an existing parameter.
            BreakpointEditorURLView.this.activity.startActivityForResult(intent, 514);
        }
        @Override
        public final void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            if (headerEmpty != null) {
                // The empty header shows only while the adapter has no items.
                headerEmpty.setVisibility(isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
        /**
         * Builds end - start chars from this adapter's table, each entry XORed with key.
         */
        private static String $(int start, int end, int key) { char[] arr = new char[end - start]; for (int i = 0; i < end - start; i++) arr[i] = (char) ($[start + i] ^ key); return new String(arr); }
    }
}
