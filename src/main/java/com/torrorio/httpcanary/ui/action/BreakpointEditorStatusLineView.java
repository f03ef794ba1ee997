/*
 * Shows a response status line and lets the user pick a new one from a string-array list in
 * StringItemSelectListActivity. That activity is launched for a result with request code 1280
 * through the activity field. getStatusCode reads the first three characters of statusLine as the
 * numeric code. statusLine and activity are package-private, set by code in the same package, and
 * updateText pushes statusLine into the view.
 */
package com.torrorio.httpcanary.ui.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorio.httpcanary.base.StringItemSelectListActivity;
import com.torrorio.common.util.IntParser;
import com.httpcanary.pro.R;

public class BreakpointEditorStatusLineView extends LinearLayout {
    /**
     * Table that $ turns into the two extra keys given to the chooser.
     */
    private static short[] $ = {-4696,-4683,-4700,-4692,-4686,-7256,-7243,-7256,-7248,-7239,};
    Activity activity;
    String statusLine;
    private TextView statusText;

    public BreakpointEditorStatusLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        statusText = findViewById(R.id.id0055);
        statusText.setOnClickListener(this::onStatusClick);
        // setOnClickListener makes a view clickable; clicking stays on so the chooser can open.
        // The text stays clickable.
        statusText.setClickable(true);
        updateText();
    }

    private void onStatusClick(View v) {
        Context context = getContext();
        Intent intent = new Intent(context, StringItemSelectListActivity.class);
        // The chooser gets the status-line options and a title under keys built by $.
        intent.putExtra($(0, 5, -4671), getResources().getStringArray(R.array.array0012));
        intent.putExtra($(5, 10, -7204), context.getString(R.string.str0334));
        // The host activity must route request code 1280 back to the code that sets statusLine.
        activity.startActivityForResult(intent, 1280);
    }

    final void updateText() {
        statusText.setText(statusLine);
    }

    public int getStatusCode() {
        // With no status line, the code is 0.
        if (statusLine == null) {
            return 0;
        } else {
            // For example, "404 Not Found" gives the substring "404" and so 404; first three
            // characters that are not a number give the fallback 0.
            return IntParser.parseInt(statusLine.substring(0, 3), 0);
        }
    }

    public String getStatusLine() {
        return statusLine;
    }
    private static String $(int start, int end, int key) { char[] arr = new char[end - start]; for (int i = 0; i < end - start; i++) arr[i] = (char) ($[start + i] ^ key); return new String(arr); }

}
