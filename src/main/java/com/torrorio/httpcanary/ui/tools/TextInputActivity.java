/*
 * Base screen for tools that take one line of text. A subclass passes its EditText to bindInput,
 * and the confirm menu item is enabled only while validateInput accepts the current text. That
 * check runs once when the menu is inflated and again after every text change once the menu
 * exists. Choosing the confirm item hands the text to submit. showDialog creates one
 * ProgressDialog on first use and shows that same instance on every later call.
 */
package com.torrorio.httpcanary.ui.tools;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.httpcanary.base.ProgressDialog;
import com.httpcanary.pro.R;

public abstract class TextInputActivity extends BaseActivity {
    EditText input;
    private MenuItem confirmItem;
    ProgressDialog dialog;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu001e, menu);
        confirmItem = menu.findItem(R.id.id019c);
        // Reflects the text already present, such as text restored after recreation.
        confirmItem.setEnabled(input != null && validateInput(input.getText().toString()));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item is matched by identity with the instance stored when the menu was inflated, not
        // by resource id.
        if (item == confirmItem) {
            submit(input.getText().toString());
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract boolean validateInput(String input);

    protected abstract void submit(String argument);

    /**
     * Call this before the menu is created so the first enabled state reflects the field, and
     * before the confirm item can be chosen, because onOptionsItemSelected reads input without a
     * null check.
     */
    protected final void bindInput(EditText input) {
        this.input = input;
        this.input.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public final void afterTextChanged(Editable s) {
                // Text changes before the menu exists are skipped; the menu reads the current
                // text when it is created.
                if (confirmItem == null) {
                    return;
                }
                String input = s.toString();
                confirmItem.setEnabled(validateInput(input));
            }
        });
    }

    protected final void showDialog() {
        // Created lazily and kept, so repeated calls show the same dialog.
        if (dialog == null) {
            dialog = new ProgressDialog(this);
        }
        dialog.show();
    }
}
