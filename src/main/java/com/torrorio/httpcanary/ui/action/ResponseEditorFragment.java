/*
 * Lets the user edit a captured response through three child views: the status line, the headers
 * and the body. onCreate pulls the record from the fragment arguments, and onViewCreated binds the
 * views and gives them the record's headers and body file. onActivityResult passes each result to
 * all three views, then decides again whether the body is shown. The body view's content info is
 * copied from the header view after setup and after every result. Each body edit pushes the new
 * file length back into the headers as the content length.
 */
package com.torrorio.httpcanary.ui.action;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrorio.httpcanary.base.BaseFragment;
import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.httpcanary.pro.R;

import java.io.File;

/**
 * Editor for a captured response's status line, headers and body. The record is read from the
 * arguments in onCreate.
 */
public final class ResponseEditorFragment extends BaseFragment {
    /**
     * Masked character table, read only through decode; each string is a slice picked by start and
     * end.
     */
    private static short[] encoded = {-8342, -8324, -8331, -8324, -8326, -8339, -8324, -8323, -8378, -8336, -8339,
            -8324, -8332, -5059, -5078, -5076, -5088, -5059, -5077};
    RewriteEditorStatusLineView statusLineView;
    RewritePluginEditorHeaderView headerView;
    RewritePluginEditorBodyView bodyView;
    private HttpCaptureRecord record;

    // Decodes an XOR-masked string from the table.
    private static String decode(int start, int end, int key) {
        // The result has end - start characters, so start must not exceed end and end must stay
        // inside the table.
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encoded[start + index] ^ key);
        }
        return new String(chars);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout007b, container, false);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        RewriteEditorStatusLineView view = statusLineView;
        // Apply a returned status line to the status line view.
        if (resultCode == Activity.RESULT_OK && requestCode == 1280) {
            // The extra key is the table slice from 0 to 13.
            String statusLine = data.getStringExtra(decode(0, 13, -8423));
            if (statusLine != null) {
                view.statusLine = statusLine;
                view.updateViews();
            }
        }
        // Both views get every result, whatever its request code.
        headerView.onActivityResult(requestCode, resultCode, data);
        bodyView.onActivityResult(requestCode, resultCode, data);

        int statusCode = statusLineView.getStatusCode();
        // The body is hidden for 204, 304 and any code from 100 to 199. For example, 101 hides it
        // and 200 shows it, while 99 shows it because only 100 to 199 is excluded.
        boolean showBody = statusCode != 204 && statusCode != 304 &&
                (statusCode < 100 || statusCode >= 200);
        bodyView.setVisibility(showBody ? View.VISIBLE : View.GONE);
        // Re-read after the header view has handled the result.
        bodyView.contentInfo = headerView.getContentInfo();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ResponseEditorFragment fragment = this;
        statusLineView = view.findViewById(R.id.id022a);
        headerView = view.findViewById(R.id.id0228);
        bodyView = view.findViewById(R.id.id0227);
        statusLineView.setFragment(fragment);
        // A reset forces the body visible whatever the status code, until the next result
        // recomputes it.
        statusLineView.setOnResetListener(() -> fragment.showBody());
        // Needs record to be non-null, which onCreate sets from the arguments.
        headerView.setEntries(fragment, record.getResHeaders());
        bodyView.setBody(fragment, record.getResFilePath(), record.getResBodyOffset(), false);
        // Each update passes the body file path, or null.
        bodyView.setOnBodyUpdateListener(s -> fragment.updateContentLength(s));
        bodyView.contentInfo = headerView.getContentInfo();
    }

    private void updateContentLength(String s) {
        // A null path sends -1. Otherwise the file's length in bytes is sent, and File.length
        // gives 0 for a missing file.
        if (s == null) {
            headerView.updateContentLength(-1L);
        } else {
            headerView.updateContentLength(new File(s).length());
        }
    }

    private void showBody() {
        bodyView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, record stays null.
        if (getArguments() == null) return;
        record = getArguments().getParcelable(decode(13, 19, -5041));
    }
}
