/*
 * Asks for a name for a new rewrite plugin and then opens RewritePluginCreateActivity with it. The
 * field is prefilled with the label of the captured record's app when the package resolves. The
 * save item is enabled only while the field is non-empty. Saving refuses a name already used by a
 * Plugin or an HttpStaticInjector; otherwise it forwards all incoming extras plus the name and
 * finishes.
 */
package com.torrorio.httpcanary.ui.action;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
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
import com.torrorio.httpcanary.base.ProcessCleaner;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.analytics.AnalyticsHelper;
import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.db.HttpStaticInjectorDao;
import com.torrorio.httpcanary.db.PluginDao;
import com.httpcanary.pro.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class RewritePluginNameActivity extends BaseActivity {
    /**
     * Must be declared before EXTRA_PLUGIN_NAME: static fields initialise in text order, and
     * decode would see a null table otherwise.
     */
    private static short[] decodeKeys = new short[]{7276,7267,7279,7271,27497,27493,27495,27428,27501,27519,27493,27513,27490,27491,27428,27490,27518,27518,27514,27497,27499,27492,27499,27512,27507,27428,27488,27492,27491,27428,27464,27512,27491,27502,27501,27503,28691,21513,21560,21560,21527,21513,21564,21564,21545,21547,21539,21549,21548,21527,21530,21549,21566,21549,21562,21563,21549,21548,26399,26376,26382,26370,26399,26377};
    public static final String EXTRA_PLUGIN_NAME = decode(0,4,7170);

    private EditText nameEdit;
    private MenuItem saveItem;

    /**
     * Builds a string of end - start chars, each the entry at start + i XORed with c.
     */
    private static String decode(int start, int end, int c) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (decodeKeys[start + i] ^ c);
        }
        return new String(chars);
    }

    /**
     * Returns null for an empty package name, an uninstalled package (the exception is swallowed)
     * or a null ApplicationInfo, so the caller only fills in real labels.
     */
    private CharSequence getAppLabel(String pkg) {
        if (TextUtils.isEmpty(pkg)) { return null; }
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(pkg, 0);
            if (appInfo != null) {
                return appInfo.loadLabel(getPackageManager());
            }
        } catch (PackageManager.NameNotFoundException e) { }
        return null;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout0021);

        // Reflectively invokes a static method; on failure cleans up and logs an event.
        try {
            // The method takes no parameters and is invoked with a null receiver, so it must be
            // static. Only the four listed exceptions reach the cleanup branch; an exception
            // thrown inside the method arrives as InvocationTargetException.
            Class<?> pcc = Class.forName(decode(4,36,27402));
            Method pcm = pcc.getDeclaredMethod(decode(36,37,28791));
            pcm.invoke(null);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            ProcessCleaner.clean();
            AnalyticsHelper.logEvent(decode(37,58,21576));
        }

        nameEdit = findViewById(R.id.id022c);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public final void afterTextChanged(Editable s) {
                // setText below can fire this before onCreateOptionsMenu has set saveItem, so the
                // null guard is needed.
                if (saveItem == null) { return; }
                saveItem.setEnabled(!nameEdit.getText().toString().isEmpty());
            }
        });

        // The record extra is optional; without it, or with no resolvable app, the field starts
        // empty.
        HttpCaptureRecord item = getIntent().getParcelableExtra(decode(58,64,26477));
        if (item != null) {
            CharSequence label = getAppLabel(item.getApp());
            if (label != null) { nameEdit.setText(label); }
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu0017, menu);
        saveItem = menu.findItem(R.id.id018e);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item == saveItem) {
            KeyboardUtils.hideKeyboard(nameEdit);

            String inputName = nameEdit.getText().toString();

            // Names must be unique across both plugins and static injectors, by exact string
            // match.
            if (!CollectionUtils.isEmpty(App.getInstance().daoSession.getPluginDao().queryBuilder()
                    .where(PluginDao.Properties.Name.eq(inputName)).build().list())
                    || !CollectionUtils.isEmpty(App.getInstance().daoSession.getHttpStaticInjectorDao().queryBuilder()
                    .where(HttpStaticInjectorDao.Properties.Name.eq(inputName)).build().list())) {
                ToastUtils.showToast(nameEdit, R.string.str033c);
                // Returning true keeps the user here to pick another name.
                return true;
            }

            Intent createIntent = new Intent(this, RewritePluginCreateActivity.class);
            Bundle extras = getIntent().getExtras();
            // Copying the incoming extras passes the captured record on to the create screen
            // together with the name.
            if (extras != null) { createIntent.putExtras(extras); }
            createIntent.putExtra(EXTRA_PLUGIN_NAME, inputName);
            startActivity(createIntent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
