/*
 * Displays whether a rewrite overrides the HTTP status line, and lets the user pick or clear it. A
 * null statusLine means no override, and tapping the action icon then starts a selection list
 * through the hosting fragment with request code 1280. When a value is set, the same tap clears
 * it, tells the reset listener and redraws. onFinishInflate must run before updateViews, and
 * setFragment must be called before the first pick.
 */
package com.torrorio.httpcanary.ui.action;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torrorio.common.util.IntParser;
import com.torrorio.httpcanary.base.StringItemSelectListActivity;
import com.httpcanary.pro.R;

public class RewriteEditorStatusLineView extends LinearLayout {
    private static short[] encoded = {-8725, -8714, -8729, -8721, -8719, -8738, -8765, -8738, -8762, -8753};

    // XOR-decodes the table entries in [start, end) with the given key.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encoded[start + i] ^ key);
        }
        return new String(chars);
    }

    private ImageView statusIcon;
    private TextView statusText;
    private ImageView actionIcon;

    /**
     * Package-visible so other code in this package can set it; within this class it is only read
     * or cleared to null.
     */
    String statusLine;

    private Fragment fragment;
    private OnResetListener resetListener;

    public RewriteEditorStatusLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void onActionClick(View v) {
        if (statusLine == null) {
            Context context = getContext();
            Intent intent = new Intent(context, StringItemSelectListActivity.class);
            intent.putExtra(decode(0, 5, -8830), getResources().getStringArray(R.array.array0012));
            intent.putExtra(decode(5, 10, -8790), context.getString(R.string.str0334));
            fragment.startActivityForResult(intent, 1280);
        } else {
            statusLine = null;
            if (resetListener != null) {
                resetListener.onReset();
            }
            updateViews();
        }
    }

    /**
     * Parses the first three characters, so "404 Not Found" gives 404, and passes 0 to IntParser
     * as the fallback. With no status line it returns 0 directly. A status line needs at least
     * three characters, or substring throws.
     */
    public int getStatusCode() {
        return statusLine != null ? IntParser.parseInt(statusLine.substring(0, 3), 0) : 0;
    }

    public String getStatusLine() {
        return statusLine;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        statusIcon = findViewById(R.id.id021c);
        statusText = findViewById(R.id.id021b);
        actionIcon = findViewById(R.id.id0229);
        actionIcon.setOnClickListener(this::onActionClick);

        updateViews();
    }

    public void setFragment(final Fragment fragment) {
        this.fragment = fragment;
    }

    public void setOnResetListener(OnResetListener listener) {
        resetListener = listener;
    }

    /**
     * Switches the text and both icons between the empty and the set state; the fields it uses are
     * assigned in onFinishInflate.
     */
    final void updateViews() {
        if (statusLine == null) {
            statusText.setText(getResources().getString(R.string.str0333));
            statusIcon.setImageResource(R.drawable.draw019f);
            actionIcon.setImageResource(R.drawable.draw0176);
        } else {
            statusText.setText(statusLine);
            statusIcon.setImageResource(R.drawable.draw019d);
            actionIcon.setImageResource(R.drawable.draw0195);
        }
    }

    public interface OnResetListener {
        void onReset();
    }
}
