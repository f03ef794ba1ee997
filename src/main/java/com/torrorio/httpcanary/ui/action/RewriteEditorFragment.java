/*
 * Edits a captured request's URL, query parameters, headers and body, each in its own view.
 * onCreate reads the HttpCaptureRecord from the arguments. onViewCreated splits its URL into a
 * query-free URL, a path and a parameter list, and hands headers and body to their views. Results
 * from the editor screens come through onActivityResult: request codes 512 to 514 update the URL
 * view, then every result goes to the header and body views. After setup and after each result,
 * the body view gets the header view's current content info.
 */
package com.torrorio.httpcanary.ui.action;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrorio.httpcanary.base.BaseFragment;
import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.httpcanary.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class RewriteEditorFragment extends BaseFragment {
    /**
     * Slices of this table are turned into extra keys and a default path by decode.
     */
    private static short[] decodeKeys = new short[]{-2256,-2249,-2263,-1920,-1906,-1902,-7117,-7132,-7127,-7120,-7136,-6692,-6717,-6689,-6715,-6696,-6715,-6717,-6718,-840,-842,-854,-8910,-8923,-8920,-8911,-8927,-6600,-3690,-3711,-3705,-3701,-3690,-3712};

    private HttpCaptureRecord record;

    RewriteEditorURLView urlView;
    RewritePluginEditorHeaderView headerView;
    RewritePluginEditorBodyView bodyView;

    /**
     * Builds a string of end - start chars; each is the table entry at start + i XORed with c. For
     * example, decode(27, 28, c) yields one char from the single entry at index 27.
     */
    private static String decode(int start, int end, int c) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (decodeKeys[start + i] ^ c);
        }
        return new String(chars);
    }

    /**
     * Keeps the header view's content length in step with the body file: a null path passes -1,
     * otherwise the file's size in bytes.
     */
    private void updateBodyLength(String newBodyFilePath) {
        if (newBodyFilePath == null) {
            headerView.updateContentLength(-1L);
            return;
        }
        headerView.updateContentLength(new File(newBodyFilePath).length());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout007a, container, false);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        RewriteEditorURLView urlEditor = urlView;
        // Other results skip the URL updates but still reach the header and body views below.
        if (resultCode == Activity.RESULT_OK) {
            // 512: URL edited, 513: query parameter added, 514: query parameter edited
            if (requestCode == 512) {
                // data is read without a null check, so OK results for these codes must carry an
                // Intent.
                urlEditor.url = data.getStringExtra(decode(0, 3, -2235));
                urlEditor.updateUrlText();
            } else if (requestCode == 513) {
                String key = data.getStringExtra(decode(3, 6, -1813));
                String value = data.getStringExtra(decode(6, 11, -7099));
                if (!TextUtils.isEmpty(key)) {
                    // An added parameter goes to the end of the list as TYPE_CUSTOM; a result with
                    // an empty key adds nothing.
                    urlEditor.queryAdapter.addItem(new RewriteKeyValue(key, value, RewriteKeyValue.TYPE_CUSTOM));
                    urlEditor.queryAdapter.notifyDataSetChanged();
                }
            } else if (requestCode == 514) {
                // A missing index reads as 0, and only the upper bound is checked. Removing and
                // inserting at the same index keeps the row's place while replacing it with a
                // TYPE_CUSTOM entry.
                int index = data.getIntExtra(decode(11, 19, -6740), 0);
                String key = data.getStringExtra(decode(19, 22, -813));
                String value = data.getStringExtra(decode(22, 27, -8892));
                if (!TextUtils.isEmpty(key) && index < urlEditor.queryAdapter.getCount()) {
                    urlEditor.queryAdapter.removeAt(index);
                    urlEditor.queryAdapter.insertItem(new RewriteKeyValue(key, value, RewriteKeyValue.TYPE_CUSTOM), index);
                    urlEditor.queryAdapter.notifyDataSetChanged();
                }
            }
        }
        // These calls are outside the RESULT_OK branch, so the header and body views see every
        // result, including codes 512 to 514.
        headerView.onActivityResult(requestCode, resultCode, data);
        bodyView.onActivityResult(requestCode, resultCode, data);
        // Copied again because the header view may have changed content info while handling the
        // result.
        bodyView.contentInfo = headerView.getContentInfo();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        urlView = view.findViewById(R.id.id022b);
        headerView = view.findViewById(R.id.id0228);
        bodyView = view.findViewById(R.id.id0227);

        RewriteEditorURLView urlEditor = urlView;
        // Relies on onCreate having set record; without fragment arguments it is null and this
        // line throws.
        Uri uri = Uri.parse(record.getUrl());
        urlEditor.fragment = this;
        List<RewriteKeyValue> params = new ArrayList<>();
        for (String name : uri.getQueryParameterNames()) {
            String queryParameter = uri.getQueryParameter(name);
            // A pair is dropped only when both name and value are empty, so a bare key or an
            // unnamed value still gets a row.
            if (TextUtils.isEmpty(name) && TextUtils.isEmpty(queryParameter)) {
                continue;
            }
            // Parameters from the capture start as TYPE_FOLLOW, while ones added or edited later
            // become TYPE_CUSTOM.
            params.add(new RewriteKeyValue(name, queryParameter, RewriteKeyValue.TYPE_FOLLOW));
        }
        urlEditor.url = uri.buildUpon().clearQuery().toString();
        urlEditor.path = Uri.parse(urlEditor.url).getPath();
        if (urlEditor.path == null) {
            urlEditor.path = decode(27, 28, -6633);
        }
        // A view that already has an adapter keeps it and only gets the new items.
        if (urlEditor.queryAdapter == null) {
            urlEditor.queryAdapter = urlEditor.new QueryParameterAdapter(getActivity(), params);
        } else {
            urlEditor.queryAdapter.setItems(params);
        }
        urlEditor.updateUrlText();
        urlEditor.updateList();

        headerView.setEntries(this, record.getReqHeaders());
        bodyView.setBody(this, record.getReqFilePath(), record.getReqBodyOffset(), true);
        bodyView.contentInfo = headerView.getContentInfo();
        // Editing the body recomputes the header's content length through updateBodyLength.
        bodyView.setOnBodyUpdateListener(this::updateBodyLength);

        // The body editor is hidden when the record says the request can't have a body.
        bodyView.setVisibility(record.mayHaveRequestBody() ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The record comes in the arguments the creating activity sets.
        if (getArguments() == null) { return; }

        // record stays null when there are no arguments.
        record = getArguments().getParcelable(decode(28,34,-3612));
    }

}
