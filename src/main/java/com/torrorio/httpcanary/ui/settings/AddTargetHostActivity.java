/*
 * Edits one host entry and returns it under EXTRA_HOST. onCreate fills the field from the
 * EXTRA_HOST extra and reads a list of existing hosts from another extra. The text watcher enables
 * the confirm item only when the text is non-empty, does not equal any existing host ignoring
 * case, and matches an IP or domain pattern. The watcher is attached after the field is filled and
 * the menu starts disabled, so a prefilled host can only be confirmed after an edit.
 */
package com.torrorio.httpcanary.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.common.util.CollectionUtils;
import com.torrorio.httpcanary.utils.PatternUtils;
import com.httpcanary.pro.R;

import java.util.List;

public final class AddTargetHostActivity extends BaseActivity {
    private static short[] encodedStrings = {2505, 2510, 2514, 2517, 32089, 32079, 32070, 32079, 32073, 32094, 32079, 32078, 32117,
            32066, 32069, 32089, 32094, 32089};
    public static final String EXTRA_HOST = decode(0, 4, 2465);
    private MenuItem confirmItem;
    private EditText hostInput;
    private List<String> existingHosts;

    // Decodes a XOR-masked string stored in encodedStrings[start, end).
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encodedStrings[start + i] ^ key);
        }
        return new String(chars);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout0057);
        // May be null when the extra is absent; the watcher then skips the duplicate check.
        existingHosts = getIntent().getStringArrayListExtra(decode(4, 18, 32042));
        String host = getIntent().getStringExtra(EXTRA_HOST);
        // A missing host becomes "" so that setText and setSelection have a value; the cursor is
        // placed at the end of the text.
        if (host == null) {
            host = "";
        }
        hostInput = findViewById(R.id.id025f);
        hostInput.setText(host);
        hostInput.setSelection(host.length());
        // Added after setText, so the prefilled text does not trigger validation.
        hostInput.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public final void afterTextChanged(Editable s) {
                if (confirmItem == null) {
                    // When menu is not initialized, skip the whole logic.
                    return;
                }
                String text = s.toString();
                boolean enable = !text.isEmpty();
                // The duplicate check ignores case: with "example.com" already present, typing
                // "Example.com" keeps the item disabled.
                if (enable && !CollectionUtils.isEmpty(existingHosts)) {
                    for (String host : existingHosts) {
                        if (text.equalsIgnoreCase(host)) {
                            enable = false;
                            break;
                        }
                    }
                }
                // The pattern check runs only after the text has passed the empty and duplicate
                // checks.
                if (enable) {
                    enable = PatternUtils.matchesIp(text) || PatternUtils.matchesDomain(text);
                }
                confirmItem.setEnabled(enable);
            }
        });
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu0007, menu);
        confirmItem = menu.findItem(R.id.id017f);
        // The item starts disabled until an edit passes validation.
        confirmItem.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item == confirmItem) {
            Intent result = new Intent();
            // The current field text is returned, which may differ from the host passed in.
            result.putExtra(EXTRA_HOST, hostInput.getText().toString());
            setResult(RESULT_OK, result);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
