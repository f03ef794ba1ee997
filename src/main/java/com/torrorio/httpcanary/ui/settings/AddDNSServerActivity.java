/*
 * Lets the user type an address and enables the menu's confirm item only while the text passes the
 * watcher's checks: it must not be empty or have fixed prefixes or suffixes, it must split into
 * exactly four pieces, and each piece must be all digits in 0..255, with at least one piece
 * non-zero. Choosing the confirm item returns the raw text under EXTRA_DNS_SERVER with RESULT_OK
 * and finishes.
 */
package com.torrorio.httpcanary.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.common.util.IntParser;
import com.httpcanary.pro.R;

public final class AddDNSServerActivity extends BaseActivity {
    private static short[] encodedStrings = {12021, 12031, 12002};
    public static final String EXTRA_DNS_SERVER = decode(0, 3, 11921);
    private EditText addressInput;
    private MenuItem confirmItem;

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
        setContentView(R.layout.layout0056);
        addressInput = findViewById(R.id.id025e);
        addressInput.addTextChangedListener(new TextWatcher() {
            // The watcher has its own table and decode, which shadow the outer class's members
            // inside this anonymous class.
            private final short[] encodedStrings = {-30142, -28946, -27311, -27310, -27305, -27428, -27474};

            // Decodes a XOR-masked string stored in encodedStrings[start, end).
            private String decode(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int i = 0; i < end - start; i++) {
                    chars[i] = (char) (encodedStrings[start + i] ^ key);
                }
                return new String(chars);
            }

            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public final void afterTextChanged(Editable s) {
                // The options menu is created after onCreate, so edits made before it exists are
                // ignored; onCreateOptionsMenu starts the item disabled.
                if (confirmItem == null) {
                    // When menu is not initialized, skip the whole logic.
                    return;
                }
                String str = s.toString();
                // Fixed start and end patterns from the table are rejected before splitting; the
                // checks short-circuit left to right.
                if (str.isEmpty() || str.startsWith(decode(0, 1, -30100)) || str.endsWith(decode(1, 2, -28992)) || str.startsWith(decode(2, 5, -27296))) {
                    confirmItem.setEnabled(false);
                    return;
                }
                // String.split treats the separator as a regular expression and drops trailing
                // empty pieces.
                String[] pieces = s.toString().split(decode(5, 7, -27520));
                // Any count other than four keeps the item disabled at the end.
                if (pieces.length == 4) {
                    boolean valid = true;
                    int nullCount = 0;
                    for (String piece : pieces) {
                        // The digits-only check rejects signs and spaces, so a piece such as "-1"
                        // or " 1" fails here.
                        if (!TextUtils.isDigitsOnly(piece)) {
                            valid = false;
                            break;
                        }
                        // The -1 fallback lies outside 0..255, so a piece that cannot be parsed
                        // counts as invalid; "256" is rejected by the range check.
                        int packet = IntParser.parseInt(piece, -1);
                        if (packet < 0 || packet > 255) {
                            valid = false;
                            break;
                        }
                        // Zero pieces are counted so that an address made only of zeros stays
                        // disabled; pieces 1, 0, 0, 0 give nullCount 3 and enable the item.
                        if (packet == 0) {
                            nullCount += 1;
                        }
                    }
                    if (valid && nullCount != 4) {
                        confirmItem.setEnabled(true);
                        return;
                    }
                }
                confirmItem.setEnabled(false);
            }
        });
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu0007, menu);
        // The item starts disabled, and only the text watcher turns it on.
        confirmItem = menu.findItem(R.id.id017f);
        confirmItem.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The text is returned as typed; its validity rests only on the item having been enabled.
        if (item == confirmItem) {
            Intent result = new Intent();
            result.putExtra(EXTRA_DNS_SERVER, addressInput.getText().toString());
            setResult(RESULT_OK, result);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
