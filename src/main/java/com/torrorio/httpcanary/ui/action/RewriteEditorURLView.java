/*
 * Edits the URL part of a rewrite: a path that replaces the one in a base URL, and a list of query
 * parameter entries. Tapping the URL text opens a dialog whose input becomes the new path. Tapping
 * the footer row or a list entry starts the query parameter editor through the hosting fragment,
 * with request code 513 for a new entry and 514 for an edit. url, path, fragment and queryAdapter
 * are package-visible and are set by the owner, and the update methods redraw from them.
 */
package com.torrorio.httpcanary.ui.action;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.torrorio.httpcanary.ui.editor.HttpEditorQueryParameterActivity;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.torrorio.httpcanary.widget.SimulateListView;
import com.torrorio.httpcanary.widget.SingleInputLayout;
import com.httpcanary.pro.R;

import java.util.List;

public class RewriteEditorURLView extends LinearLayout {
    private static short[] encoded = {-2538};

    // XOR-decodes the table entries in [start, end) with the given key.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encoded[start + i] ^ key);
        }
        return new String(chars);
    }

    private TextView urlText;

    private SimulateListView listView;
    private View emptyView;
    private View addView;

    Fragment fragment;
    String url;
    String path;
    RewriteEditorURLView.QueryParameterAdapter queryAdapter;

    public RewriteEditorURLView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void openQueryEditor(View v) {
        Intent intent = new Intent(getContext(), HttpEditorQueryParameterActivity.class);
        fragment.startActivityForResult(intent, 513);
    }

    /**
     * Runs when the dialog shows, because only then does the negative button exist. Replacing its
     * listener keeps the dialog open until onUrlConfirmed dismisses it. The show listener is then
     * cleared so this setup does not repeat.
     */
    private void setupDialog(AlertDialog dialog, SingleInputLayout view, DialogInterface i) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> onUrlConfirmed(view, dialog, v));
        dialog.setOnShowListener(null);
    }

    private void onUrlConfirmed(SingleInputLayout view, AlertDialog dialog, View v) {
        String input = view.getInput();
        // Empty input falls back to a fixed one-character path, so the path is never left empty.
        this.path = TextUtils.isEmpty(input) ? decode(0, 1, -2503) : input;
        updateUrlText();
        dialog.dismiss();
    }

    private void showUrlDialog(View v) {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.layout00c4, this, false);
        SingleInputLayout inputView = dialogView.findViewById(R.id.id0224);
        inputView.setHint(getContext().getString(R.string.str032f));
        inputView.setText(path);
        inputView.setErrorEnabled(true);

        AlertDialog dialog = new ListeningDialogBuilder(getContext())
                .setTitle(R.string.str0335)
                .setView(dialogView)
                .setNegativeButton(R.string.str00d0, null)
                .create();
        dialog.setOnShowListener(d -> setupDialog(dialog, inputView, d));
        dialog.show();
    }

    /**
     * Returns null when no adapter has been set; the caller filters the result with
     * CollectionUtils.isEmpty.
     */
    public List<RewriteKeyValue> getQueryParameters() {
        return queryAdapter != null ? queryAdapter.getItems() : null;
    }

    public String getUrl() {
        return Uri.parse(url).buildUpon().path(path).toString();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        urlText = findViewById(R.id.id021d);
        urlText.setOnClickListener(this::showUrlDialog);

        listView = findViewById(R.id.id021e);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        emptyView = inflater.inflate(R.layout.layout00cb, listView, false);
        addView = inflater.inflate(R.layout.layout00ca, listView, false);
        addView.setOnClickListener(this::openQueryEditor);
        // The header row is the empty hint and the footer row is the add button. Both are added
        // before updateList sets the adapter.
        listView.addHeaderView(emptyView);
        listView.addFooterView(addView);
        updateUrlText();
        updateList();
    }

    /**
     * Does nothing until the views are inflated and the base url is known.
     */
    final void updateUrlText() {
        if (urlText != null && url != null) {
            urlText.setText(Uri.parse(url).buildUpon().path(path).toString());
        }
    }

    final void updateList() {
        if (listView == null) {
            return;
        }
        // The adapter is attached only while the list has none. With no adapter yet, the empty
        // hint is shown and the add row stays visible.
        if (listView.getAdapter() == null) {
            listView.setAdapter(queryAdapter);
        }
        if (queryAdapter != null) {
            queryAdapter.notifyDataSetChanged();
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        addView.setVisibility(View.VISIBLE);
    }

    final class QueryParameterAdapter extends KeyValueAdapter {
        private static short[] extraKeys = {-229, -252, -232, -254, -225, -254, -252, -251, -2559, -2545, -2541, -4434, -4423, -4428, -4435, -4419};

        // XOR-decodes the table entries in [start, end) with the given key.
        private static String decodeExtraKey(int start, int end, int key) {
            char[] chars = new char[end - start];
            for (int i = 0; i < end - start; i++) {
                chars[i] = (char) (extraKeys[start + i] ^ key);
            }
            return new String(chars);
        }

        QueryParameterAdapter(Activity context, List<RewriteKeyValue> list) {
            super(context, list);
        }

        /**
         * Also shows the empty hint only when the adapter has no items, keeping the header in step
         * with the data.
         */
        @Override
        public final void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            if (emptyView != null) {
                emptyView.setVisibility(isEmpty() ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        protected final void editValue(RewriteKeyValue keyValue, int position) {
            Intent intent = new Intent(getContext(), HttpEditorQueryParameterActivity.class);
            intent.putExtra(decodeExtraKey(0, 8, -149), position);
            intent.putExtra(decodeExtraKey(8, 11, -2454), keyValue.key);
            intent.putExtra(decodeExtraKey(11, 16, -4392), keyValue.value);
            fragment.startActivityForResult(intent, 514);
        }

        @Override
        protected final String getTitle() {
            return getContext().getString(R.string.str03a5);
        }
    }
}
