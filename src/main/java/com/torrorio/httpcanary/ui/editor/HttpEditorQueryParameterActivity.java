/*
 * Edits one query parameter's name and value, each with URL encode and decode buttons that use the
 * CHARSET charset name. The starting position, name and value come from the launching intent. Save
 * returns them under the same extra keys with RESULT_OK and then finishes. A shared text watcher
 * enables Save only when the name is non-empty and either the name or the value differs from what
 * was passed in.
 */
package com.torrorio.httpcanary.ui.editor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.torrorio.httpcanary.base.BaseActivity;
import com.httpcanary.pro.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class HttpEditorQueryParameterActivity extends BaseActivity {

    /**
     * These keys serve for reading the launch intent and for writing the result, so a caller can
     * use the same constants to read the reply.
     */
    public static final String EXTRA_POSITION = decodeString(0, 8, 10452);
    public static final String EXTRA_NAME = decodeString(8, 11, 5358);
    public static final String EXTRA_VALUE = decodeString(11, 16, 3470);
    private static final String CHARSET = decodeString(16, 21, 11346);

    private EditText nameEditText, valueEditText;
    private MenuItem saveMenuItem;
    private String originalName, originalValue;
    /**
     * Both fields share this watcher, and it recomputes from both fields every time, ignoring its
     * argument; that is why onCreateOptionsMenu can pass null.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {
            if (saveMenuItem == null) return;
            String newName = nameEditText.getText().toString();
            String newValue = valueEditText.getText().toString();
            // For example, with an original name of "q" and a value of "a": an empty name disables
            // Save, value "b" enables it, and changing back to "a" disables it again. An original
            // that was absent is null, so any non-empty name enables Save.
            saveMenuItem.setEnabled(!newName.isEmpty()
                    && (!newName.equals(originalName)
                    || !newValue.equals(originalValue)));
        }
    };

    private void onDecodeValueClick(View view) {
        decodeText(valueEditText);
    }

    /**
     * Empty text is left alone, and so is the field if the charset is unsupported. Each press
     * encodes the current field text, so pressing twice encodes twice.
     */
    private static void encodeText(EditText editText) {
        String text = editText.getText().toString();
        if (TextUtils.isEmpty(text)) return;

        String encodedText;
        try {
            encodedText = URLEncoder.encode(text, CHARSET);
        } catch (UnsupportedEncodingException e) {
            return;
        }
        editText.setText(encodedText);
    }

    private void onEncodeValueClick(View view) {
        encodeText(valueEditText);
    }

    /**
     * URLDecoder throws IllegalArgumentException on malformed escapes such as "%zz"; it is caught
     * here and the field keeps its text.
     */
    private static void decodeText(EditText editText) {
        String text = editText.getText().toString();
        if (TextUtils.isEmpty(text)) return;

        String decodedText;
        try {
            decodedText = URLDecoder.decode(text, CHARSET);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return;
        }
        editText.setText(decodedText);
    }

    private void onDecodeNameClick(View view) {
        decodeText(nameEditText);
    }

    private void onEncodeNameClick(View view) {
        encodeText(nameEditText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout0033);

        // A missing extra yields null, which setText shows as empty.
        originalName = getIntent().getStringExtra(EXTRA_NAME);
        originalValue = getIntent().getStringExtra(EXTRA_VALUE);

        nameEditText = findViewById(R.id.id00b0);
        nameEditText.setText(originalName);
        nameEditText.addTextChangedListener(textWatcher);
        findViewById(R.id.id00af).setOnClickListener(view -> onEncodeNameClick(view));
        findViewById(R.id.id00ae).setOnClickListener(view -> onDecodeNameClick(view));

        valueEditText = findViewById(R.id.id00b3);
        valueEditText.setText(originalValue);
        valueEditText.addTextChangedListener(textWatcher);
        findViewById(R.id.id00b2).setOnClickListener(view -> onEncodeValueClick(view));
        findViewById(R.id.id00b1).setOnClickListener(view -> onDecodeValueClick(view));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu0007, menu);
        // The menu is created after onCreate, so the watcher sees a null saveMenuItem for any
        // edits made before this point.
        saveMenuItem = menu.findItem(R.id.id017f);
        // Starts from the current field text; only an edit in either field can enable it.
        textWatcher.afterTextChanged(null);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == saveMenuItem) {
            Intent intent = new Intent();
            // The position is echoed back, defaulting to 0, so that the caller can tell which
            // parameter was edited.
            intent.putExtra(EXTRA_POSITION, getIntent().getIntExtra(EXTRA_POSITION, 0));
            intent.putExtra(EXTRA_NAME, nameEditText.getText().toString());
            intent.putExtra(EXTRA_VALUE, valueEditText.getText().toString());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * XORs each short from index start up to, but not including, end with key, so start 0 and end
     * 8 give 8 chars.
     */
    private static String decodeString(int start, int end, int key) {
        final short[] encodedChars = new short[]{10404, 10427, 10407, 10429, 10400, 10429, 10427, 10426, 5253, 5259, 5271, 3576, 3567, 3554, 3579, 3563, 11271, 11270, 11284, 11391, 11370};
        char[] chars = new char[end - start];
        for (int idx = 0; idx < end - start; idx++) {
            chars[idx] = (char) (encodedChars[start + idx] ^ key);
        }
        return new String(chars);
    }
}
