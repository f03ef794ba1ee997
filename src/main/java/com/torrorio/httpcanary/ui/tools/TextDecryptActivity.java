package com.torrorio.httpcanary.ui.tools;

import android.os.Bundle;
import android.util.Base64;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.httpcanary.ui.others.FreeCopyActivity;
import com.httpcanary.pro.R;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Decodes a piece of text, URL-encoded or Base64, and shows the result as selectable text. The
 * text arrives under the same extra key as for FreeCopyActivity; opened from the toolbox it starts
 * empty.
 */
public class TextDecryptActivity extends BaseActivity {

    private EditText input;
    private TextView output;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.str03c0);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        input = new EditText(this);
        input.setText(getIntent().getStringExtra(FreeCopyActivity.EXTRA_TEXT));
        input.setHint(R.string.editor_decode_input);
        content.addView(input);
        content.addView(decodeButton("URL", false));
        content.addView(decodeButton("Base64", true));
        output = new TextView(this);
        output.setTextIsSelectable(true);
        output.setHint(R.string.editor_decoded);
        content.addView(output);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        setContentView(scrollView);
    }

    private Button decodeButton(String label, boolean base64) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(v -> output.setText(decode(input.getText().toString(), base64)));
        return button;
    }

    /**
     * Text that is not valid in the chosen encoding yields the decoder's error message instead.
     */
    static String decode(String text, boolean base64) {
        try {
            if (base64) {
                return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
            }
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return String.valueOf(e.getMessage());
        }
    }
}
