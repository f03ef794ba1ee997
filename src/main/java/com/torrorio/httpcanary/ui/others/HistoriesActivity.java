package com.torrorio.httpcanary.ui.others;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.httpcanary.db.CaptureSession;
import com.torrorio.httpcanary.db.CaptureSessionDao;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.torrorio.common.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The capture runs kept in the database, newest first: start and stop time and how many records
 * each captured. When the cache has been cleared meanwhile, the list is read again on return.
 */
public class HistoriesActivity extends BaseActivity {

    private static volatile boolean cacheCleared;

    private ArrayAdapter<String> adapter;

    public static void setCacheCleared(boolean cleared) {
        cacheCleared = cleared;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        setContentView(listView);
        cacheCleared = false;
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cacheCleared) {
            cacheCleared = false;
            load();
        }
    }

    private void load() {
        BackgroundExecutor.execute(() -> {
            List<CaptureSession> sessions = App.getInstance().daoSession.getCaptureSessionDao().queryBuilder()
                    .orderDesc(CaptureSessionDao.Properties.StartTime)
                    .list();
            List<String> rows = new ArrayList<>(sessions.size());
            for (CaptureSession session : sessions) {
                int count = session.getRecords() == null ? 0 : session.getRecords().size();
                rows.add(DateUtils.formatMillis(DateUtils.DEFAULT_PATTERN, session.getStartTime()) + " - " + DateUtils.formatMillis(DateUtils.DEFAULT_PATTERN, session.getStopTime())
                        + " (" + count + ")");
            }
            runOnUiThread(() -> {
                adapter.clear();
                adapter.addAll(rows);
            });
        });
    }
}
