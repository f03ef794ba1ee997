package com.torrorio.httpcanary.ui.foreplay;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The plain view of the setup steps that have no layout of their own: the step's text and one
 * button that acts on it.
 */
final class ForeplayViews {

    private ForeplayViews() {
    }

    static View create(Context context, int textRes, View.OnClickListener action) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        TextView text = new TextView(context);
        text.setText(textRes);
        text.setGravity(Gravity.CENTER);
        root.addView(text);
        Button button = new Button(context);
        button.setId(android.R.id.button1);
        button.setText(android.R.string.ok);
        button.setOnClickListener(action);
        root.addView(button);
        return root;
    }
}
