package com.torrorio.httpcanary.ui.action;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.torrorio.httpcanary.base.BaseListActivity;
import com.torrorio.httpcanary.db.Regular;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.torrorio.common.util.BaseItemAdapter;
import com.httpcanary.pro.R;

import java.util.ArrayList;

/**
 * Edits the list of Regular rules for a body. A click edits a rule, a long click deletes it, the
 * menu adds one, previews the rules on the sent text, and returns the list as the result.
 */
public class RegularListEditorActivity extends BaseListActivity<Regular> {

    private static final int MENU_ADD = 1;
    private static final int MENU_PREVIEW = 2;
    private static final int MENU_DONE = 3;

    private String text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.regular_editor_title);
        text = getIntent().getStringExtra(RewritePluginEditorBodyView.EXTRA_REGULAR_TEXT);
        ArrayList<Regular> regulars = getIntent().getParcelableArrayListExtra(RewritePluginEditorBodyView.EXTRA_REGULARS);
        setData(regulars != null ? regulars : new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    @Override
    protected BaseItemAdapter<Regular> createAdapter() {
        return new RegularAdapter(this);
    }

    @Override
    protected void onItemClick(Object item) {
        showEditor((Regular) item);
    }

    @Override
    protected boolean onItemLongClick(Object item) {
        new ListeningDialogBuilder(this)
                .setMessage(R.string.regular_editor_delete)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    adapter.removeItem((Regular) item);
                    adapter.notifyDataSetChanged();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ADD, 0, R.string.regular_editor_add);
        menu.add(0, MENU_PREVIEW, 0, R.string.regular_editor_preview);
        menu.add(0, MENU_DONE, 0, R.string.regular_editor_done);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == MENU_ADD) {
            showEditor(null);
            return true;
        } else if (id == MENU_PREVIEW) {
            Intent intent = new Intent(this, RegularPreviewActivity.class);
            intent.putExtra(RegularPreviewActivity.EXTRA_TEXT, text);
            intent.putParcelableArrayListExtra(RegularPreviewActivity.EXTRA_REGULARS, new ArrayList<>(adapter.getItems()));
            startActivity(intent);
            return true;
        } else if (id == MENU_DONE) {
            Intent data = new Intent();
            data.putParcelableArrayListExtra(RewritePluginEditorBodyView.EXTRA_REGULARS, new ArrayList<>(adapter.getItems()));
            setResult(Activity.RESULT_OK, data);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Edits the given rule in place, or adds a new one when it is null. A rule without a match
     * is not saved.
     */
    private void showEditor(Regular regular) {
        View view = getLayoutInflater().inflate(R.layout.regular_editor_dialog, null);
        EditText nameInput = view.findViewById(R.id.regular_name);
        EditText matchInput = view.findViewById(R.id.regular_match);
        EditText replacementInput = view.findViewById(R.id.regular_replacement);
        CheckBox regexInput = view.findViewById(R.id.regular_regex);
        if (regular != null) {
            nameInput.setText(regular.name);
            matchInput.setText(regular.match);
            replacementInput.setText(regular.replacement);
            regexInput.setChecked(regular.regex);
        }
        new ListeningDialogBuilder(this)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String match = matchInput.getText().toString();
                    if (match.isEmpty()) {
                        return;
                    }
                    Regular target = regular != null ? regular : new Regular();
                    target.name = nameInput.getText().toString();
                    target.match = match;
                    target.replacement = replacementInput.getText().toString();
                    target.regex = regexInput.isChecked();
                    if (regular == null) {
                        adapter.addItem(target);
                    }
                    adapter.notifyDataSetChanged();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
