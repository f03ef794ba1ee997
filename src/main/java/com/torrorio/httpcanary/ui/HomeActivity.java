package com.torrorio.httpcanary.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.drawerlayout.widget.DrawerLayout;

import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.AppService;
import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.httpcanary.capture.Capture;
import com.torrorio.httpcanary.capture.CaptureListener;
import com.torrorio.httpcanary.capture.ServiceStateListener;
import com.torrorio.httpcanary.capture.CaptureRecord;
import com.torrorio.httpcanary.db.FilterLabel;
import com.torrorio.httpcanary.db.FilterLabelDao;
import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.db.SearchHistory;
import com.torrorio.httpcanary.db.SearchHistoryDao;
import com.torrorio.httpcanary.ext.AppInfoResolver;
import com.torrorio.httpcanary.ext.CapturedRequest;
import com.torrorio.httpcanary.ext.EngineClient;
import com.torrorio.httpcanary.jni.Bridge;
import com.torrorio.httpcanary.model.CaptureStopEvent;
import com.torrorio.httpcanary.model.HttpFilterOptions;
import com.torrorio.httpcanary.model.ServerFilterOptions;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.ui.action.AdvancedRepeatActivity;
import com.torrorio.httpcanary.ui.action.RewritePluginCreateActivity;
import com.torrorio.httpcanary.ui.action.RewritePluginNameActivity;
import com.torrorio.httpcanary.ui.action.item.BaseActionItem;
import com.torrorio.httpcanary.ui.action.item.ListedAction;
import com.torrorio.httpcanary.ui.menu.CaptureMenu;
import com.torrorio.httpcanary.ui.menu.InputDialog;
import com.torrorio.httpcanary.ui.menu.MultiCaptureMenu;
import com.torrorio.httpcanary.ui.menu.SortDialog;
import com.torrorio.httpcanary.ui.capture.RecordListAdapter;
import com.torrorio.httpcanary.ui.certificate.CertificateManagerActivity;
import com.torrorio.httpcanary.ui.content.HttpContentActivity;
import com.torrorio.httpcanary.ui.content.TransportContentActivity;
import com.torrorio.httpcanary.ui.content.WebSocketContentActivity;
import com.torrorio.httpcanary.ui.editor.HttpEditorActivity;
import com.torrorio.httpcanary.ui.others.AboutActivity;
import com.torrorio.httpcanary.ui.others.ExceptionListActivity;
import com.torrorio.httpcanary.ui.others.HistoriesActivity;
import com.torrorio.httpcanary.ui.others.PluginsActivity;
import com.torrorio.httpcanary.ui.settings.AddTargetAppActivity;
import com.torrorio.httpcanary.ui.settings.SettingsActivity;
import com.torrorio.httpcanary.ui.settings.TargetHostListActivity;
import com.torrorio.httpcanary.ui.tools.ToolboxActivity;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.torrorio.httpcanary.utils.UpdateChecker;
import com.torrorio.httpcanary.widget.HomeCaptureEmptyView;
import com.torrorio.httpcanary.widget.HttpFilterOptionsView;
import com.torrorio.httpcanary.widget.PictureInPictureView;
import com.torrorio.httpcanary.widget.ServerFilterOptionsView;
import com.httpcanary.pro.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The home screen: the captured records as they arrive, capture start and stop, filter, sort and
 * search over the list, the record menus, and a drawer to the other screens.
 */
public class HomeActivity extends BaseActivity implements CaptureListener, ServiceStateListener {

    /** A plain flag in the app's store: home was reached, so the launcher skips the first-run screens. */
    public static final String PREF_SETUP_DONE = "home_setup_done";

    private static final String STATE_RECORDS = "home_records";
    private static final int REQUEST_VPN = 1;
    private static final int REQUEST_TARGET_APP = 2;

    private HomeAdapter adapter;
    private HomeCaptureEmptyView emptyView;
    private PictureInPictureView pipView;
    private DrawerLayout drawer;
    private Spinner typeView;
    private ServerFilterOptionsView serverFilterView;
    private HttpFilterOptionsView httpFilterView;
    private MenuItem captureItem;
    private SimpleCursorAdapter historyAdapter;
    /** The text whose earlier searches are offered. */
    private String historyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        StoragePaths.openStore().putBoolean(PREF_SETUP_DONE, true).apply();

        adapter = new HomeAdapter(this);
        ListView listView = findViewById(R.id.home_list);
        emptyView = findViewById(R.id.home_empty);
        emptyView.setHomeAdapter(adapter);
        emptyView.setTargetIconClickListener(v -> startCapture());
        emptyView.setTargetIconLongClickListener(v -> chooseTargetApp());
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onRecordClick((CaptureRecord) adapter.getItem(position)));
        listView.setOnItemLongClickListener((parent, view, position, id) -> onRecordLongClick((CaptureRecord) adapter.getItem(position)));
        pipView = findViewById(R.id.home_pip);

        drawer = findViewById(R.id.home_drawer);
        ListView navigation = findViewById(R.id.home_navigation);
        navigation.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.home_navigation)));
        navigation.setOnItemClickListener((parent, view, position, id) -> openScreen(position));
        typeView = findViewById(R.id.home_filter_type);
        serverFilterView = findViewById(R.id.home_server_filter);
        httpFilterView = findViewById(R.id.home_http_filter);
        findViewById(R.id.home_filter_apply).setOnClickListener(v -> applyFilterPanel());
        findViewById(R.id.home_filter_reset).setOnClickListener(v -> resetFilter());
        findViewById(R.id.home_filter_save).setOnClickListener(v -> InputDialog.show(this, this::saveFilterLabel));

        if (savedInstanceState != null) {
            adapter.restoreState(savedInstanceState.getBundle(STATE_RECORDS));
        }
        Capture.getInstance().addCaptureListener(this);
        Capture.getInstance().addServiceListener(this);
        EventBus.getDefault().register(this);
        UpdateChecker.check(this, new UpdateChecker.StoreOnlyListener());
    }

    @Override
    protected void onDestroy() {
        Capture.getInstance().removeCaptureListener(this);
        Capture.getInstance().removeServiceListener(this);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(STATE_RECORDS, adapter.saveState());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        captureItem = menu.findItem(R.id.home_capture);
        SearchView searchView = (SearchView) menu.findItem(R.id.home_search).getActionView();
        historyAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null,
                new String[]{SearchHistoryDao.Properties.Content.columnName}, new int[]{android.R.id.text1}, 0);
        searchView.setSuggestionsAdapter(historyAdapter);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                loadHistories(newText);
                return true;
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                Cursor cursor = historyAdapter.getCursor();
                cursor.moveToPosition(position);
                searchView.setQuery(cursor.getString(1), true);
                return true;
            }
        });
        // Closing the search shows every record again (the search collapses; its close button is not shown).
        menu.findItem(R.id.home_search).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                search(null);
                return true;
            }
        });
        updateCaptureState();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.home_capture) {
            if (Capture.getInstance().vpnConfig.enabled) {
                stopCapture();
            } else {
                startCapture();
            }
        } else if (id == R.id.home_filter) {
            openFilterPanel();
        } else if (id == R.id.home_filter_labels) {
            showFilterLabels();
        } else if (id == R.id.home_sort) {
            new SortDialog(this, adapter.sortType, adapter.sortAscending, adapter::setSort).show();
        } else if (id == R.id.home_clear) {
            clearRecords();
        } else if (id == R.id.home_pip && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        pipView.setVisibility(isInPictureInPictureMode ? View.VISIBLE : View.GONE);
        if (isInPictureInPictureMode) {
            pipView.setCaptureRunning(Capture.getInstance().vpnConfig.running);
            pipView.setData(adapter.getItems());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN) {
            if (resultCode == Activity.RESULT_OK) {
                Capture.getInstance().vpnConfig.enabled = true;
                Bridge.start(this, Capture.getInstance());
                updateCaptureState();
            }
        } else if (requestCode == REQUEST_TARGET_APP) {
            if (resultCode == Activity.RESULT_OK) {
                addTargetApp(data.getStringExtra(AddTargetAppActivity.EXTRA_PACKAGE_NAME));
            }
        } else if (data != null && resultCode == Activity.RESULT_OK) {
            // The filter rows open their pickers from this activity; the answers go back to them.
            serverFilterView.handleActivityResult(requestCode, data);
            httpFilterView.onSelectionResult(requestCode, data);
        }
    }

    // ===============
    // Capture
    // ===============

    private void startCapture() {
        // The VPN permission is asked first; the capture starts once it is granted.
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            startActivityForResult(prepare, REQUEST_VPN);
        } else {
            onActivityResult(REQUEST_VPN, Activity.RESULT_OK, null);
        }
    }

    /**
     * A long press on the target icon picks an app to capture; the icon then shows the target apps. While apps are
     * chosen, it lists them: a tap on one takes it off, the last entry adds another.
     */
    private boolean chooseTargetApp() {
        List<String> targets = Capture.getInstance().targetApps == null ? new ArrayList<>()
                : new ArrayList<>(Capture.getInstance().targetApps);
        Runnable pick = () -> startActivityForResult(new Intent(this, AddTargetAppActivity.class), REQUEST_TARGET_APP);
        if (targets.isEmpty()) {
            pick.run();
            return true;
        }
        List<String> entries = new ArrayList<>(targets);
        entries.add(getString(R.string.home_target_app_add));
        new AlertDialog.Builder(this).setTitle(R.string.home_target_apps)
                .setItems(entries.toArray(new String[0]), (dialog, which) -> {
                    if (which == targets.size()) {
                        pick.run();
                    } else {
                        targets.remove(which);
                        Capture.getInstance().targetApps = targets;
                        emptyView.updateView();
                    }
                }).show();
        return true;
    }

    private void addTargetApp(String packageName) {
        List<String> targets = Capture.getInstance().targetApps == null ? new ArrayList<>()
                : new ArrayList<>(Capture.getInstance().targetApps);
        if (!targets.contains(packageName)) {
            targets.add(packageName);
        }
        Capture.getInstance().targetApps = targets;
        emptyView.updateView();
    }

    private void stopCapture() {
        Capture.getInstance().vpnConfig.enabled = false;
        Bridge.stop(this, Capture.getInstance());
        updateCaptureState();
    }

    private void updateCaptureState() {
        if (captureItem != null) {
            captureItem.setTitle(Capture.getInstance().vpnConfig.enabled ? R.string.home_capture_stop : R.string.home_capture_start);
        }
        pipView.setCaptureRunning(Capture.getInstance().vpnConfig.running);
        emptyView.updateView();
    }

    @Subscribe
    public void onCaptureStopEvent(CaptureStopEvent event) {
        runOnUiThread(() -> {
            stopCapture();
            // The cache files the records point at are gone.
            if (event.clearCache) {
                clearRecords();
            }
        });
    }

    @Override
    public void onRequestCaptured(CaptureRecord record) {
        runOnUiThread(() -> {
            adapter.add(record);
            onRecordsChanged();
        });
    }

    @Override
    public void onResponseCaptured(CaptureRecord record) {
        runOnUiThread(() -> {
            if (record instanceof HttpCaptureRecord) {
                adapter.update((HttpCaptureRecord) record);
            } else {
                adapter.add(record);
            }
            onRecordsChanged();
        });
    }

    @Override
    public void onCaptureStopped() {
        runOnUiThread(this::updateCaptureState);
    }

    @Override
    public void onCaptureIdle() {
        runOnUiThread(this::updateCaptureState);
    }

    @Override
    public void onServiceStarted() {
        runOnUiThread(this::updateCaptureState);
    }

    @Override
    public void onServiceStopped() {
        runOnUiThread(this::updateCaptureState);
    }

    @Override
    public void onServiceUnsupported() {
        runOnUiThread(() -> {
            Capture.getInstance().vpnConfig.enabled = false;
            updateCaptureState();
            Toast.makeText(this, R.string.home_vpn_unsupported, Toast.LENGTH_SHORT).show();
        });
    }

    // ===============
    // Records
    // ===============

    private void onRecordsChanged() {
        emptyView.updateView();
        pipView.refreshRecords(adapter.getItems());
    }

    private void clearRecords() {
        adapter.clear();
        adapter.notifyDataSetChanged();
        pipView.clearRecords();
        emptyView.updateView();
        // The notification counts start again from zero.
        EventBus.getDefault().post(new AppService.ResetEvent());
    }

    private void onRecordClick(CaptureRecord record) {
        // While records are checked, a tap checks or unchecks one more.
        if (adapter.hasChecked()) {
            adapter.toggleChecked(record);
            return;
        }
        Intent intent;
        if (record.getType() == 0) {
            intent = new Intent(this, HttpContentActivity.class).putExtra(HttpContentActivity.EXTRA_RECORD, (Parcelable) record);
        } else if (record.getType() == 1) {
            intent = new Intent(this, WebSocketContentActivity.class).putExtra(WebSocketContentActivity.EXTRA_RECORD, (Parcelable) record);
        } else {
            intent = new Intent(this, TransportContentActivity.class).putExtra(TransportContentActivity.EXTRA_RECORD, (Parcelable) record);
        }
        startActivity(intent);
    }

    private boolean onRecordLongClick(CaptureRecord record) {
        if (adapter.hasChecked()) {
            new MultiCaptureMenu(this, adapter.getCheckedRecords()) {
                @Override
                public List<ListedAction> buildItems(Activity activity, List<CaptureRecord> records) {
                    List<ListedAction> items = new ArrayList<>();
                    items.add(action(activity, R.string.home_check_all, adapter::checkAll));
                    items.add(action(activity, R.string.home_uncheck_all, adapter::uncheckAll));
                    items.add(action(activity, R.string.home_delete, () -> {
                        for (CaptureRecord r : records) {
                            adapter.removeRecord(r);
                        }
                        adapter.notifyDataSetChanged();
                        onRecordsChanged();
                    }));
                    return items;
                }
            }.show();
        } else {
            new CaptureMenu(this, record) {
                @Override
                public List<ListedAction> buildItems(Activity activity, CaptureRecord r) {
                    List<ListedAction> items = new ArrayList<>();
                    items.add(action(activity, adapter.isPinned(r.getSessionId()) ? R.string.home_unpin : R.string.home_pin,
                            () -> adapter.togglePinned(r.getSessionId())));
                    items.add(action(activity, R.string.home_check, () -> adapter.toggleChecked(r)));
                    if (r instanceof HttpCaptureRecord) {
                        addRequestActions(activity, items, (HttpCaptureRecord) r);
                    }
                    items.add(action(activity, R.string.home_delete, () -> {
                        adapter.removeRecord(r);
                        adapter.notifyDataSetChanged();
                        onRecordsChanged();
                    }));
                    return items;
                }
            }.show();
        }
        return true;
    }

    /** Edit and send, repeat, advanced repeat and a rewrite rule made from the request. */
    private static void addRequestActions(Activity activity, List<ListedAction> items, HttpCaptureRecord record) {
        items.add(action(activity, R.string.home_edit_send, () -> activity.startActivity(
                new Intent(activity, HttpEditorActivity.class).putExtra(HttpEditorActivity.EXTRA_RECORD, (Parcelable) record))));
        items.add(action(activity, R.string.home_repeat, () ->
                EngineClient.getInstance().sendDefault(CapturedRequest.fromRecord(record), AppInfoResolver.REPEAT)));
        items.add(action(activity, R.string.home_advanced_repeat, () -> activity.startActivity(
                new Intent(activity, AdvancedRepeatActivity.class).putExtra(AdvancedRepeatActivity.EXTRA_RECORD, (Parcelable) record))));
        items.add(action(activity, R.string.home_rewrite, () -> activity.startActivity(
                new Intent(activity, RewritePluginNameActivity.class).putExtra(RewritePluginCreateActivity.EXTRA_RECORD, (Parcelable) record))));
    }

    private static ListedAction action(Activity activity, int textId, Runnable run) {
        return new BaseActionItem(activity, textId) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                run.run();
            }
        };
    }

    // ===============
    // Filter and search
    // ===============

    private void openFilterPanel() {
        Bundle state = adapter.saveState();
        typeView.setSelection(state.getInt(RecordListAdapter.STATE_TYPE_FILTER, -1) + 1);
        ServerFilterOptions server = state.getParcelable(RecordListAdapter.STATE_SERVER_FILTER);
        HttpFilterOptions http = state.getParcelable(RecordListAdapter.STATE_HTTP_FILTER);
        serverFilterView.setFilterAvailableOptions(state.getParcelable(RecordListAdapter.STATE_SERVER_CHOICES));
        serverFilterView.setFilterOptions(server != null ? server : ServerFilterOptions.defaultOptions());
        httpFilterView.setFilterAvailableOptions(state.getParcelable(RecordListAdapter.STATE_HTTP_CHOICES));
        httpFilterView.setFilterOptions(http != null ? http : HttpFilterOptions.defaultOptions());
        drawer.openDrawer(GravityCompat.END);
    }

    private void applyFilterPanel() {
        applyFilter(-1, typeView.getSelectedItemPosition() - 1, serverFilterView.getFilterOptions(), httpFilterView.getFilterOptions());
        drawer.closeDrawer(GravityCompat.END);
    }

    private void resetFilter() {
        adapter.restoreState(null);
        onRecordsChanged();
        drawer.closeDrawer(GravityCompat.END);
    }

    private void applyFilter(long filterId, int type, ServerFilterOptions server, HttpFilterOptions http) {
        Bundle state = new Bundle();
        state.putLong(RecordListAdapter.STATE_FILTER_ID, filterId);
        state.putInt(RecordListAdapter.STATE_TYPE_FILTER, type);
        state.putParcelable(RecordListAdapter.STATE_SERVER_FILTER, server);
        state.putParcelable(RecordListAdapter.STATE_HTTP_FILTER, http);
        adapter.restoreState(state);
        onRecordsChanged();
    }

    // The filter panel's choices are kept under the given name.
    private void saveFilterLabel(String name) {
        FilterLabel label = new FilterLabel(null, name, System.currentTimeMillis(), typeView.getSelectedItemPosition() - 1,
                serverFilterView.getFilterOptions(), httpFilterView.getFilterOptions());
        BackgroundExecutor.execute(() -> App.getInstance().daoSession.getFilterLabelDao().insert(label));
    }

    /** The fixed filters first, then the saved ones, newest first. */
    private void showFilterLabels() {
        BackgroundExecutor.execute(() -> {
            List<FilterLabel> labels = App.getInstance().daoSession.getFilterLabelDao().queryBuilder()
                    .orderDesc(FilterLabelDao.Properties.Timestamp).list();
            String[] presets = getResources().getStringArray(R.array.home_filter_presets);
            List<String> names = new ArrayList<>(Arrays.asList(presets));
            for (FilterLabel label : labels) {
                names.add(label.getName());
            }
            runOnUiThread(() -> new AlertDialog.Builder(this)
                    .setTitle(R.string.home_filter_labels)
                    .setItems(names.toArray(new String[0]), (dialog, which) -> {
                        if (which < presets.length) {
                            applyFilter(-1, 0, null, presetOptions(which));
                        } else {
                            FilterLabel label = labels.get(which - presets.length);
                            applyFilter(label.getId(), label.getProtocol(), label.getServerFilterOptions(), label.getHttpFilterOptions());
                        }
                    })
                    .show());
        });
    }

    private static HttpFilterOptions presetOptions(int which) {
        switch (which) {
            case 0: return HttpFilterOptions.imageOptions();
            case 1: return HttpFilterOptions.audioOptions();
            case 2: return HttpFilterOptions.videoOptions();
            case 3: return HttpFilterOptions.jsonOptions();
            case 4: return HttpFilterOptions.cookieOptions();
            default: return HttpFilterOptions.errorOptions();
        }
    }

    /**
     * Searches the URLs through the HTTP filter's keyword, which matches case; a search is kept in
     * the history. Null or empty clears the keyword.
     */
    private void search(String query) {
        Bundle state = adapter.saveState();
        HttpFilterOptions http = state.getParcelable(RecordListAdapter.STATE_HTTP_FILTER);
        if (http == null) {
            http = HttpFilterOptions.defaultOptions();
        }
        http.keyword = query == null || query.isEmpty() ? null : query;
        state.putParcelable(RecordListAdapter.STATE_HTTP_FILTER, http);
        adapter.restoreState(state);
        onRecordsChanged();
        if (http.keyword != null) {
            SearchHistory history = new SearchHistory(null, query, true, System.currentTimeMillis());
            BackgroundExecutor.execute(() -> App.getInstance().daoSession.getSearchHistoryDao().insert(history));
        }
    }

    /** Offers the earlier searches that start with the typed text, newest first. */
    private void loadHistories(String text) {
        historyText = text;
        BackgroundExecutor.execute(() -> {
            List<SearchHistory> histories = App.getInstance().daoSession.getSearchHistoryDao().queryBuilder()
                    .where(SearchHistoryDao.Properties.Content.like((text == null ? "" : text) + "%"))
                    .orderDesc(SearchHistoryDao.Properties.Timestamp).limit(10).list();
            MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID, SearchHistoryDao.Properties.Content.columnName});
            for (SearchHistory history : histories) {
                cursor.addRow(new Object[]{history.getId(), history.getContent()});
            }
            // A load for earlier text that ends later does not replace the suggestions for the latest.
            runOnUiThread(() -> {
                if (java.util.Objects.equals(text, historyText)) {
                    historyAdapter.changeCursor(cursor);
                }
            });
        });
    }

    // ===============
    // Navigation
    // ===============

    private void openScreen(int position) {
        Class<?>[] screens = {SettingsActivity.class, ToolboxActivity.class, CertificateManagerActivity.class, HistoriesActivity.class,
                PluginsActivity.class, AboutActivity.class, ExceptionListActivity.class, TargetHostListActivity.class};
        startActivity(new Intent(this, screens[position]));
        drawer.closeDrawer(GravityCompat.START);
    }

    /** The record list; records reach it through the capture callbacks above. */
    private static final class HomeAdapter extends RecordListAdapter {
        HomeAdapter(Activity activity) {
            super(activity);
        }

        void add(CaptureRecord record) {
            addRecord(record);
        }

        void update(HttpCaptureRecord record) {
            updateRecord(record);
        }
    }
}
