/*
 * Edits a single URL that is passed in and returned under EXTRA_URL. A text watcher enables Save
 * only when the trimmed text differs from the original and passes several prefix, suffix and
 * substring checks against decoded strings. java.net.URL must also parse the text with a non-empty
 * host. Save returns the field text untrimmed with RESULT_OK and then finishes.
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
import android.widget.EditText;

import com.torrorio.httpcanary.base.BaseActivity;
import com.httpcanary.pro.R;

import java.net.MalformedURLException;
import java.net.URL;

public class HttpEditorURLActivity extends BaseActivity {

    /**
     * Key for both the launch intent and the returned result.
     */
    public static final String EXTRA_URL = decodeString(0, 3, 7031);

    private EditText urlEditText;
    private MenuItem saveMenuItem;
    private String originalUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout0034);

        originalUrl = getIntent().getStringExtra(EXTRA_URL);

        urlEditText = findViewById(R.id.id00b4);
        urlEditText.setText(originalUrl);
        urlEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // The setText call in onCreate fires this before the menu exists, and that edit is
                // skipped here.
                if (saveMenuItem == null) return;
                // Trimming applies only to the checks; onOptionsItemSelected returns the untrimmed
                // text.
                String newUrl = urlEditText.getText().toString().trim();
                // Saving is only allowed for a changed URL that passes the checks and has a host.
                if (!TextUtils.equals(newUrl, originalUrl)
                        && !newUrl.isEmpty()
                        && (newUrl.startsWith(decodeString(0, 7, -27472)) || newUrl.startsWith(decodeString(7, 15, -27307)))
                        && !newUrl.endsWith(decodeString(15, 16, -32003)) && !newUrl.endsWith(decodeString(16, 17, -24949)) && !newUrl.endsWith(decodeString(17, 18, -32066)) && !newUrl.endsWith(decodeString(18, 19, -29694)) && !newUrl.endsWith(decodeString(19, 20, -32696))
                        && !newUrl.contains(decodeString(20, 21, -17788)) && !newUrl.contains(decodeString(21, 22, -26889))) {
                    try {
                        // new URL throws MalformedURLException for unparsable text; an empty host
                        // is thrown as the same exception, so both cases reach the shared disable
                        // below.
                        if (!TextUtils.isEmpty(new URL(newUrl).getHost())) {
                            saveMenuItem.setEnabled(true);
                            return;
                        }
                        throw new MalformedURLException(decodeString(22, 30, -30941));
                    } catch (MalformedURLException e) {
                        // Do nothing
                    }
                }
                // Reached by every text that fails any check.
                saveMenuItem.setEnabled(false);
            }

            // This anonymous-class copy shadows the activity's decodeString, so each call inside
            // the watcher reads this table.
            private String decodeString(int start, int end, int key) {
                final short[] encodedChars = new short[]{-27432, -27452, -27452, -27456, -27510, -27489, -27489, -27331, -27359, -27359, -27355, -27354, -27281, -27270, -27270, -32057, -24908, -32125, -29663, -32666, -17756, -26883, -30867, -30900, -30973, -30901, -30900, -30896, -30889, -30963};
                char[] chars = new char[end - start];
                for (int idx = 0; idx < end - start; idx++) {
                    chars[idx] = (char) (encodedChars[start + idx] ^ key);
                }
                return new String(chars);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu0007, menu);
        saveMenuItem = menu.findItem(R.id.id017f);
        // Save starts disabled because the watcher only reacts to edits made after the menu
        // exists.
        saveMenuItem.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == saveMenuItem) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_URL, urlEditText.getText().toString());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * XORs each short from index start up to, but not including, end with key; EXTRA_URL is its
     * only use.
     */
    private static String decodeString(int start, int end, int key) {
        final short[] encodedChars = new short[]{6914, 6917, 6939};
        char[] chars = new char[end - start];
        for (int idx = 0; idx < end - start; idx++) {
            chars[idx] = (char) (encodedChars[start + idx] ^ key);
        }
        return new String(chars);
    }
}
