/*
 * Builds a static rewrite rule from a captured HTTP exchange and installs it as a plugin. onCreate
 * reads the record from the intent and shows a request editor tab, plus a response editor tab only
 * when the record's status is complete. The save menu item collects what the user changed in those
 * editors and stores it as an HttpStaticInjector in the database. It then installs a matching
 * plugin and shows a confirmation dialog that closes the screen. In the background, the record's
 * request and response files are copied before the record itself is stored.
 */
package com.torrorio.httpcanary.ui.action;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.common.util.CollectionUtils;
import com.torrorio.common.util.FileUtils;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.db.HttpStaticInjector;
import com.torrorio.httpcanary.db.Plugin;
import com.torrorio.httpcanary.db.Regular;
import com.torrorio.httpcanary.plugin.PluginManager;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.torrorio.httpcanary.utils.Logger;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.httpcanary.pro.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RewritePluginCreateActivity extends BaseActivity {
    private static short[] encoded = {12006, 12017, 12023, 12027, 12006, 12016, -1571, -1574, -1570, -1583, -1577, -1600, -1573, -1594, -1593, -4282, -4287, -4283, -4278, -4276, -4261, -4288, -4259, -4260, 23542, 23545, 23541, 23549};

    // XOR-decodes the table entries in [start, end) with the given key.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encoded[start + i] ^ key);
        }
        return new String(chars);
    }

    public static final String EXTRA_RECORD = decode(0, 6, 11924);

    /**
     * responseFragment stays null when the record is incomplete, so each use of it is
     * null-checked.
     */
    private RewriteEditorFragment requestFragment;
    private ResponseEditorFragment responseFragment;
    private HttpCaptureRecord record;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HttpCaptureRecord record = getIntent().getParcelableExtra(EXTRA_RECORD);
        if (record == null) {
            finish();
            return;
        } else {
            this.record = record;
        }

        setContentView(R.layout.layout0020);
        ViewPager viewPager = findViewById(R.id.id0225);
        // A limit of 2 keeps both editor pages alive, so the save handler can read views from the
        // tab that is not on screen.
        viewPager.setOffscreenPageLimit(2);
        TabLayout tabs = findViewById(R.id.id0226);
        tabs.setupWithViewPager(viewPager);

        Fragment[] fragments;
        if (record.getStatus() != HttpCaptureRecord.STATUS_COMPLETE) {
            tabs.setVisibility(View.GONE);
            fragments = new Fragment[] {
                    new RewriteEditorFragment()
            };
            requestFragment = (RewriteEditorFragment) fragments[0];
            // Each editor gets the full intent extras, including the record, as its arguments.
            requestFragment.setArguments(getIntent().getExtras());
        } else {
            fragments = new Fragment[] {
                    new RewriteEditorFragment(),
                    new ResponseEditorFragment()
            };
            requestFragment = (RewriteEditorFragment) fragments[0];
            requestFragment.setArguments(getIntent().getExtras());
            responseFragment = (ResponseEditorFragment) fragments[1];
            responseFragment.setArguments(getIntent().getExtras());
        }
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), fragments));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu000e, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.id0183) {
            // If the request editor is not attached, its views cannot be read, so nothing is
            // saved.
            if (!requestFragment.isAdded()) {
                return super.onOptionsItemSelected(item);
            }

            List<RewriteKeyValue> queryParameters = new ArrayList<>();
            List<RewriteKeyValue> editedQuery = requestFragment.urlView.getQueryParameters();
            if (!CollectionUtils.isEmpty(editedQuery)) {
                for (RewriteKeyValue v : editedQuery) {
                    // Entries of TYPE_FOLLOW are dropped; the same filter is applied to the
                    // request and response headers below.
                    if (v.type != RewriteKeyValue.TYPE_FOLLOW) {
                        queryParameters.add(v);
                    }
                }
            }

            List<RewriteKeyValue> reqHeaders = new ArrayList<>();
            List<RewriteKeyValue> editedReqHeaders = requestFragment.headerView.getHeaders();
            if (!CollectionUtils.isEmpty(editedReqHeaders)) {
                for (RewriteKeyValue v : editedReqHeaders) {
                    if (v.type != RewriteKeyValue.TYPE_FOLLOW) {
                        reqHeaders.add(v);
                    }
                }
            }
            String bodyFile = requestFragment.bodyView.getBodyFile();
            List<Regular> regulars = requestFragment.bodyView.getRegulars();

            String statusLine = null;
            List<RewriteKeyValue> resHeaders = new ArrayList<>();
            String resBodyFile = null;
            List<Regular> resRegulars = null;
            // Response edits are read only when the response tab exists and is attached; otherwise
            // the response fields stay null or empty.
            if (responseFragment != null && responseFragment.isAdded()) {
                statusLine = responseFragment.statusLineView.getStatusLine();
                List<RewriteKeyValue> editedResHeaders = responseFragment.headerView.getHeaders();
                if (!CollectionUtils.isEmpty(editedResHeaders)) {
                    for (RewriteKeyValue k : editedResHeaders) {
                        if (k.type != RewriteKeyValue.TYPE_FOLLOW) {
                            resHeaders.add(k);
                        }
                    }
                }
                resBodyFile = responseFragment.bodyView.getBodyFile();
                resRegulars = responseFragment.bodyView.getRegulars();
            }

            // Saving needs at least one change. Lists count only when non-empty, and the body and
            // status values only when non-null, so an empty regular list still counts as a change.
            if (queryParameters.isEmpty() && reqHeaders.isEmpty() && bodyFile == null && regulars == null && statusLine == null && resHeaders.isEmpty() && resBodyFile == null && resRegulars == null) {
                ToastUtils.show(requestFragment.getContext(), R.string.str031b);
                return super.onOptionsItemSelected(item);
            }

            // The rule's name comes from an intent extra and is also used as the plugin name and
            // in the confirmation message.
            final String name = getIntent().getStringExtra(decode(24, 28, 23448));
            final String schema = requestFragment.urlView.getUrl();
            HttpStaticInjector injector = new HttpStaticInjector();
            injector.setName(name);
            injector.setSessionId(record.getSessionId());
            injector.setSchema(schema);
            injector.setQueryParameters(queryParameters);
            injector.setReqHeaders(reqHeaders);
            injector.setReqBodyFile(bodyFile);
            injector.setReqBodyRegulars(regulars);
            injector.setStatusLine(statusLine);
            injector.setResHeaders(resHeaders);
            injector.setResBodyFile(resBodyFile);
            injector.setResBodyRegulars(resRegulars);
            // The injector is inserted before the plugin is installed. The plugin carries the
            // injector's name and a description built from the schema.
            App.getInstance().daoSession.getHttpStaticInjectorDao().insert(injector);
            PluginManager manager = PluginManager.Holder.getInstance();
            manager.installPlugin(Plugin.createStaticInjectorPlugin(injector.getName(), getString(R.string.str031a, injector.getSchema())));

            new ListeningDialogBuilder(this)
                    .setTitle(R.string.str031d)
                    .setMessage(getString(R.string.str031c, name))
                    .setNegativeButton(R.string.str00de, this::onDialogConfirmed)
                    .setOnCancelListener(this::onDialogCancelled)
                    .show();
            // The file copy and the record write run off the main thread and can finish after the
            // screen has closed.
            BackgroundExecutor.execute(this::saveRecord);
        }
        return super.onOptionsItemSelected(item);
    }

    private void onDialogCancelled(DialogInterface dialog) {
        finish();
    }

    /**
     * Both the button and cancelling the dialog close the screen, so the screen ends once the rule
     * is saved.
     */
    private void onDialogConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    private void saveRecord() {
        // Files go to a directory beside the cache directory in the app's data folder, or to a
        // subdirectory of the cache directory if that cannot be created.
        File dir = new File(getCacheDir().getParentFile(), decode(6, 15, -1612));
        if (!dir.exists() && !dir.mkdirs()) {
            dir = new File(getCacheDir(), decode(15, 24, -4305));
        }
        if (record.getReqFilePath() != null) {
            File target = new File(record.getReqFilePath());
            File dest = new File(dir, target.getName());
            try {
                FileUtils.copyFile(target, dest);
            } catch (IOException e) {
                Logger.logError(e);
                // A failed copy logs the error and returns, skipping any remaining copy and the
                // database write. The record is therefore stored only when every file it names was
                // copied.
                return;
            }
            // The record is changed to point at the copy, so the stored record no longer depends
            // on the original file.
            record.setReqFilePath(dest.getPath());
        }
        if (record.getResFilePath() != null) {
            File target = new File(record.getResFilePath());
            File dest = new File(dir, target.getName());
            try {
                FileUtils.copyFile(target, dest);
            } catch (IOException e) {
                Logger.logError(e);
                return;
            }
            record.setResFilePath(dest.getPath());
        }
        // insertOrReplace overwrites a row with the same key instead of failing on it.
        App.getInstance().daoSession.getHttpCaptureRecordDao().insertOrReplace(record);
    }

    private final class TabPagerAdapter extends FragmentPagerAdapter {
        private Fragment[] fragments;
        private String[] titles;

        private TabPagerAdapter(FragmentManager fm, Fragment[] fragments) {
            super(fm);
            this.fragments = fragments;
            // Titles are looked up by page position, so the array needs at least as many entries
            // as there are pages.
            this.titles = RewritePluginCreateActivity.this.getResources().getStringArray(R.array.array0005);
        }

        @Override
        public final Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public final int getCount() {
            return fragments.length;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
