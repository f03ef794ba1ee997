/*
 * Shows a piece of text next to the result of running a list of replacement rules over it, as a
 * preview of those rules. The caller passes the text and the rules as intent extras. Without text
 * the screen closes at once, and without rules the result area is hidden.
 */
package com.torrorio.httpcanary.ui.action;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.common.util.CollectionUtils;
import com.torrorio.httpcanary.db.Regular;
import com.httpcanary.pro.R;

import java.util.List;
import java.util.regex.PatternSyntaxException;

public class RegularPreviewActivity extends BaseActivity {
    private static short[] encoded = {587, 583, 582, 604, 589, 582, 604, 11231, 11208, 11210, 11224, 11201, 11212, 11231, 11230};

    public static final String EXTRA_TEXT = decode(0, 7, 552);
    public static final String EXTRA_REGULARS = decode(7, 15, 11181);

    // XOR-decodes the table entries in [start, end) with the given key.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encoded[start + i] ^ key);
        }
        return new String(chars);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout0054);

        String text = getIntent().getStringExtra(EXTRA_TEXT);
        List<Regular> regulars = getIntent().getParcelableArrayListExtra(EXTRA_REGULARS);

        if (TextUtils.isEmpty(text)) {
            finish();
            return;
        }
        TextView originalText = findViewById(R.id.id020f);
        originalText.setText(text);

        if (CollectionUtils.isEmpty(regulars)) {
            findViewById(R.id.id020e).setVisibility(View.GONE);
        } else {
            TextView replacedText = findViewById(R.id.id020d);
            try {
                // Rules run in list order, each on the output of the one before. With text "a1b2",
                // a regex rule \d→# followed by a literal rule #→x gives "a#b#" and then "axbx".
                for (Regular regular : regulars) {
                    if (regular.regex) {
                        text = text.replaceAll(regular.match, regular.replacement);
                    } else {
                        text = text.replace(regular.match, regular.replacement);
                    }
                }
            } catch (IllegalArgumentException | IndexOutOfBoundsException ignore) {
                finish();
                return;
            }
            replacedText.setText(text);
        }
    }
}
