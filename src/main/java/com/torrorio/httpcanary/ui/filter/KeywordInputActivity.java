package com.torrorio.httpcanary.ui.filter;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.torrorio.httpcanary.base.BaseActivity;
import com.httpcanary.pro.R;

/**
 * Edits the keyword filter. The keyword comes in as the intent's one string extra and goes back
 * under the same key; an empty text clears the keyword.
 */
public class KeywordInputActivity extends BaseActivity {

    private EditText input;
    private String original;
    private String extraKey;
    private MenuItem saveItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout002b);
        Bundle extras = getIntent().getExtras();
        if (extras != null && !extras.isEmpty()) {
            extraKey = extras.keySet().iterator().next();
            original = extras.getString(extraKey);
        }
        if (original == null) {
            original = "";
        }
        input = findViewById(R.id.id008a);
        input.setHint(R.string.home_filter_keyword);
        input.setText(original);
        input.setSelection(original.length());
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (saveItem != null) {
                    saveItem.setEnabled(!s.toString().equals(original));
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu0007, menu);
        saveItem = menu.findItem(R.id.id017f);
        saveItem.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == saveItem && extraKey != null) {
            String keyword = input.getText().toString().trim();
            Intent intent = new Intent();
            intent.putExtra(extraKey, keyword.isEmpty() ? null : keyword);
            setResult(RESULT_OK, intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
