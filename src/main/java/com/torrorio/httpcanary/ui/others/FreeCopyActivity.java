/*
 * Shows a string passed in the intent in a single TextView, and closes itself when that string is
 * null or empty.
 */
package com.torrorio.httpcanary.ui.others;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.torrorio.httpcanary.base.BaseActivity;
import com.httpcanary.pro.R;

public class FreeCopyActivity extends BaseActivity {

    private static short[] encoded = new short[]{
            1197, 1212, 1185, 1197
    };

    /**
     * Key under which callers put the text to show.
     */
    public static final String EXTRA_TEXT = decode(0, 4, 1241);

    // Decodes a string from the table: entries [start, end) XORed with key
    private static String decode(int start, int end, int key) {
        char[] cArr = new char[(end - start)];
        for (int i = 0; i < end - start; i++) {
            cArr[i] = (char) (encoded[start + i] ^ key);
        }
        return new String(cArr);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout003e);
        String text = getIntent().getStringExtra(EXTRA_TEXT);
        // Null and empty strings both end the activity before anything is shown.
        if (TextUtils.isEmpty(text)) {
            finish();
        } else {
            ((TextView) findViewById(R.id.id00f6)).setText(text);
        }
    }
}
