/*
 * Renames the plugin named by EXTRA_PLUGIN_NAME, finishing at once if no name is given. Save is
 * enabled only while the text is non-empty and differs from the original. On save, a name used by
 * another Plugin is refused. Otherwise the first Plugin and the first HttpStaticInjector with the
 * old name both get the new name, and RESULT_OK is set.
 */
package com.torrorio.httpcanary.ui.action;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.common.util.CollectionUtils;
import com.torrorio.common.util.KeyboardUtils;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.db.HttpStaticInjector;
import com.torrorio.httpcanary.db.HttpStaticInjectorDao;
import com.torrorio.httpcanary.db.Plugin;
import com.torrorio.httpcanary.db.PluginDao;
import com.httpcanary.pro.R;

import java.util.List;

public final class RewritePluginRenameActivity extends BaseActivity {
    /**
     * Must stay above EXTRA_PLUGIN_NAME because static fields initialise in text order.
     */
    private static short[] decodeKeys = new short[]{10321,10334,10322,10330};
    public static final String EXTRA_PLUGIN_NAME = decode(0,4,10303);

    private EditText nameEdit;
    private MenuItem saveItem;

    private String originalName;

    private static String decode(int start, int end, int c) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (decodeKeys[start + i] ^ c);
        }
        return new String(chars);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String name = getIntent().getStringExtra(EXTRA_PLUGIN_NAME);
        if (TextUtils.isEmpty(name)) {
            finish();
            return;
        }
        // Saved for the lookups in onOptionsItemSelected; the text watcher compares against the
        // captured local name, which holds the same value.
        originalName = name;

        setContentView(R.layout.layout0021);
        nameEdit = findViewById(R.id.id022c);
        nameEdit.setText(name);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public final void afterTextChanged(Editable s) {
                if (saveItem == null) { return; }
                String text = nameEdit.getText().toString();
                // Typing the original name back disables save again, as does an empty field.
                saveItem.setEnabled(!text.isEmpty() && !text.equals(name));
            }
        });
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu0007, menu);
        saveItem = menu.findItem(R.id.id017f);
        // Starts disabled because the field is prefilled with the unchanged name.
        saveItem.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item == saveItem) {
            KeyboardUtils.hideKeyboard(nameEdit);

            final String inputName = nameEdit.getText().toString();
            PluginDao pluginDao = App.getInstance().daoSession.getPluginDao();

            // Only the Plugin table is checked for a clash before renaming.
            List<Plugin> dupRewritePlugin = pluginDao.queryBuilder()
                    .where(PluginDao.Properties.Name.eq(inputName)).build().list();
            if (!CollectionUtils.isEmpty(dupRewritePlugin)) {
                ToastUtils.showToast(nameEdit, R.string.str033c);
                return true;
            }

            List<Plugin> originalRewritePlugins = pluginDao.queryBuilder()
                    .where(PluginDao.Properties.Name.eq(originalName)).build().list();
            // With no plugin under the old name, the screen closes with no write and no RESULT_OK.
            if (CollectionUtils.isEmpty(originalRewritePlugins)) {
                finish();
                return true;
            }
            HttpStaticInjectorDao injectorDao = App.getInstance().daoSession.getHttpStaticInjectorDao();
            List<HttpStaticInjector> originalStaticInjectors = injectorDao.queryBuilder()
                    .where(HttpStaticInjectorDao.Properties.Name.eq(originalName)).build().list();
            // Both lookups finish before any write, so either both records are renamed or neither
            // is.
            if (CollectionUtils.isEmpty(originalStaticInjectors)) {
                finish();
                return true;
            }

            // If several rows share the old name, only the first of each kind is renamed.
            Plugin p = originalRewritePlugins.get(0);
            p.setName(inputName);
            // Stores the renamed entity back through its DAO, replacing the row with the same key.
            pluginDao.insertOrReplace(p);

            HttpStaticInjector sj = originalStaticInjectors.get(0);
            sj.setName(inputName);
            injectorDao.insertOrReplace(sj);

            // RESULT_OK is set only on this path; every early finish leaves the default result.
            setResult(RESULT_OK);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
