/*
 * Shows the captured byte stream of one transport record as a selectable list of chunks. A
 * StreamReader reads the record's cache file and feeds a ChunkListAdapter. The record and a type
 * flag arrive as intent extras, and a missing record or an unreadable cache file closes the screen
 * straight away. From the options menu the user can favorite the record, which copies its cache
 * file on a worker thread. The user can also share or export the file, copy the host or IP, change
 * the selection, or fetch TLS certificates from the remote IP to build a host mapping through
 * HostMappingCallback.
 */
package com.torrorio.httpcanary.ui.content;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.core.content.FileProvider;

import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.base.ProgressDialog;
import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.db.Favorite;
import com.torrorio.httpcanary.db.FavoriteDao;
import com.torrorio.httpcanary.db.SSLHostMappingDao;
import com.torrorio.httpcanary.db.TransportCaptureRecord;
import com.torrorio.httpcanary.relay.StreamReader;
import com.torrorio.httpcanary.ui.menu.ItemListDialog;
import com.torrorio.httpcanary.ui.action.item.ActionWrapper;
import com.torrorio.httpcanary.ui.action.item.ListedAction;
import com.torrorio.httpcanary.ui.export.ItemToggleListener;
import com.torrorio.httpcanary.ui.export.SingleRecordExporter;
import com.torrorio.httpcanary.ui.capture.ChunkListAdapter;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.torrorio.httpcanary.utils.ClipboardUtils;
import com.torrorio.httpcanary.utils.Logger;
import com.torrorio.httpcanary.widget.SelectionListView;
import com.torrorio.httpcanary.widget.UiUtils;
import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.common.util.CollectionUtils;
import com.torrorio.common.util.FileUtils;
import com.httpcanary.pro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class TransportContentActivity extends BaseActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    @SuppressWarnings("ALL")
    private static short[] encodedStrings = new short[] {11428, 11430, 11447, 11443, 11442, 11445, 11426, 11416, 11445, 11426, 11428, 11432, 11445, 11427, 1663, 1661, 1644, 1640, 1641, 1646, 1657, 1603, 1647, 1651, 1641, 1646, 1663, 1657, -7256, -7249, -7240, -7263, -7236, -7257, -7238, -7253, -7235, -7291, -7294, -7275, -7284, -7279, -7286, -7273, -7290, -7280, 25607, 17877, 17803, 17801, 17812, 17805, 17810, 17823, 17822, 17801, 23913, 23910, 23916, 23930, 23911, 23905, 23916, 23846, 23905, 23910, 23932, 23917, 23910, 23932, 23846, 23913, 23915, 23932, 23905, 23911, 23910, 23846, 23899, 23885, 23878, 23884, 20882, 20887, 20882, 20469, 20474, 20464, 20454, 20475, 20477, 20464, 20410, 20477, 20474, 20448, 20465, 20474, 20448, 20410, 20465, 20460, 20448, 20454, 20469, 20410, 20423, 20416, 20422, 20433, 20437, 20441};

    private static String decodeString(int start, int end, int k) {
        char[] cArr = new char[(end - start)];
        for (int i = 0; i < end - start; i++) {
            cArr[i] = (char) (((int) encodedStrings[start + i]) ^ k);
        }
        return new String(cArr);
    }

    /**
     * Intent extra keys used by callers: EXTRA_RECORD carries a parcelable TransportCaptureRecord
     * and EXTRA_TYPE an int that defaults to 0.
     */
    public static final String EXTRA_RECORD = decodeString(0, 14, 11463);
    public static final String EXTRA_TYPE = decodeString(14, 28, 1564);

    /**
     * record, listView, adapter and progressDialog are package-private so that HostMappingCallback
     * can show toasts on listView and dismiss progressDialog.
     */
    TransportCaptureRecord record;
    SelectionListView listView;
    ChunkListAdapter adapter;
    /**
     * The value 1 hides the favorite menu item and skips the favorite lookup.
     */
    private int recordType;
    private StreamReader streamReader;
    /**
     * Volatile because it is raised on the UI thread and cleared by addFavorite on a background
     * thread; while it is true, taps on the favorite item are ignored.
     */
    private volatile boolean favoriteInProgress;
    private MenuItem favoriteItem;
    ProgressDialog progressDialog;

    @Override
    public void onBackPressed() {
        // Back first tries to leave list selection mode, and the screen closes only when
        // exitSelection returns false.
        if (!listView.exitSelection()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout002f);
        // A missing record ends the activity before any view is set up, so streamReader stays
        // null, which onDestroy allows for.
        record = this.getIntent().getParcelableExtra(EXTRA_RECORD);
        if (record == null) {
            finish();
            return;
        }
        recordType = this.getIntent().getIntExtra(EXTRA_TYPE, 0);

        // The cache file is opened before the views are built; if that fails, the activity
        // finishes with no reader started.
        FileInputStream in;
        try {
            in = new FileInputStream(record.getCachePath());
        } catch (IOException e) {
            finish();
            return;
        }

        // The title is the remote IP and port joined by a one-character separator taken from the
        // string table.
        setTitle(record.getRemoteIp() + decodeString(46, 47, 25661) + record.getRemotePort());
        adapter = new ChunkListAdapter(this);
        listView = findViewById(R.id.id0091);
        // The list starts in always-scroll mode so it stays pinned to the newest chunk; onScroll
        // changes this when the user scrolls away.
        listView.setTranscriptMode(SelectionListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        listView.setAdapter(adapter);
        // The listener is set before streamReader.start(), so it is already in place when the
        // reader begins delivering chunks.
        adapter.listener = listView;
        streamReader = new StreamReader(in, adapter);
        streamReader.start();
        progressDialog = new ProgressDialog(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (streamReader != null) {
            streamReader.stop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu000a, menu);
        favoriteItem = menu.findItem(R.id.id0187);
        // For any type other than 1, the favorite item is shown at once and its checked state is
        // then loaded from the database on a background thread.
        if (recordType == 1 || record == null) {
            favoriteItem.setVisible(false);
        } else {
            favoriteItem.setVisible(true);
            if (recordType != 1) {
                BackgroundExecutor.execute(this::queryFavoriteState);
            }
        }

        // Copy-host is offered only when a host is known and differs from the IP; the
        // certificate-fetch item is offered only when no host is known.
        boolean showMask = !TextUtils.isEmpty(record.getHost()) && !TextUtils.equals(record.getHost(), record.getRemoteIp());
        menu.findItem(R.id.id0181).setVisible(showMask);
        menu.findItem(R.id.id019b).setVisible(TextUtils.isEmpty(record.getHost()));
        return super.onCreateOptionsMenu(menu);
    }

    private void queryFavoriteState() {
        // The record counts as a favorite when any Favorite row has its session id, so an empty
        // result means it is not one.
        boolean notFavorite = CollectionUtils.isEmpty(
                App.getInstance().daoSession.getFavoriteDao().queryBuilder()
                        .where(FavoriteDao.Properties.SessionId.eq(record.getSessionId()))
                        .build()
                        .list());

        runOnUiThread(() -> updateFavoriteItem(notFavorite));
    }

    /**
     * Runs on the UI thread and sets the checked state from the query; the title and icon are
     * changed only in the favorite case.
     */
    private void updateFavoriteItem(boolean notFavorite) {
        favoriteItem.setVisible(true);
        favoriteItem.setChecked(!notFavorite);
        if (favoriteItem.isChecked()) {
            favoriteItem.setTitle(R.string.str0219);
            favoriteItem.setIcon(R.drawable.draw0138);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.id0187) {
            // Taps are ignored while addFavorite is still copying the file.
            if (favoriteInProgress) {
                return true;
            }

            FavoriteDao dao = App.getInstance().daoSession.getFavoriteDao();
            if (item.isChecked()) {
                // Unfavoriting deletes the row by session id on the calling thread, with no file
                // work.
                dao.deleteByKey(record.getSessionId());
            } else {
                Favorite favorite = new Favorite();
                favorite.setSessionId(record.getSessionId());
                favorite.setType(record.getType());
                favorite.setTimestamp(System.currentTimeMillis());

                // The flag is raised before the task is queued, so a second tap before the task
                // starts is already ignored.
                favoriteInProgress = true;
                BackgroundExecutor.execute(() -> addFavorite(dao, favorite));
            }
            // The item is flipped at once; addFavorite sets it back to unchecked if the copy
            // fails.
            item.setChecked(!item.isChecked());
            item.setTitle(item.isChecked() ? R.string.str0219 : R.string.str0227);
            item.setIcon(item.isChecked() ? R.drawable.draw0138 : R.drawable.draw0184);

        } else if (item.getItemId() == R.id.id0197) {
            String path = record.getCachePath();
            // The cache file is exposed through FileProvider, using an authority made of the
            // package name plus a fixed suffix. The intent action, MIME type and extra key all
            // come from the string table.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + decodeString(47, 56, 17915), new File(path));
            Intent shareIntent = new Intent(decodeString(56, 82, 23816));
            shareIntent.setType(decodeString(82, 85, 20920));
            shareIntent.putExtra(decodeString(85, 112, 20372), uri);
            // resolveActivity returns null when no app can handle the intent, and a toast is shown
            // instead.
            boolean canResolveIntent = getPackageManager().resolveActivity(shareIntent, 0) != null;
            if (canResolveIntent) {
                startActivity(shareIntent);
            } else {
                ToastUtils.showToast(listView, R.string.str038b);
            }

        } else if (item.getItemId() == R.id.id0193) {
            new TransportExportDialog(this, this).show();
        } else if (item.getItemId() == R.id.id0181) {
            if (!ClipboardUtils.copyToClipboard(record.getHost())) {
                ToastUtils.showToast(listView, R.string.str00c1);
            } else {
                ToastUtils.showToast(listView, R.string.str00c2);
            }

        } else if (item.getItemId() == R.id.id0182) {
            if (!ClipboardUtils.copyToClipboard(record.getRemoteIp())) {
                ToastUtils.showToast(listView, R.string.str00c1);
            } else {
                ToastUtils.showToast(listView, R.string.str00c2);
            }

        } else if (item.getItemId() == R.id.id0199) {
            adapter.deselectAll();

        } else if (item.getItemId() == R.id.id0198) {
            adapter.selectAll();

        } else if (item.getItemId() == R.id.id019b) {
            String remoteIp = record.getRemoteIp();
            // Certificates can only be fetched when the stream's first chunk was a TLS record.
            if (!streamReader.decoder.usesTls) {
                ToastUtils.showToast(listView, R.string.str0395);
                return super.onOptionsItemSelected(item);
            }
            // An IP that already has any host mapping row is not fetched again.
            long n = App.getInstance().daoSession.getSSLHostMappingDao().queryBuilder().where(SSLHostMappingDao.Properties.Ip.eq(remoteIp)).count();
            if (n != 0) {
                ToastUtils.showToast(listView, R.string.str039f);
                return super.onOptionsItemSelected(item);
            }
            // The dialog is dismissed from HostMappingCallback once the fetch reports back.
            progressDialog.show();
            App.getInstance().certificateExporter.fetchCertificates(remoteIp, new HostMappingCallback(this, remoteIp));
        }

        // Every branch, including the early returns above, ends with the superclass call.
        return super.onOptionsItemSelected(item);
    }

    private void addFavorite(FavoriteDao dao, Favorite favorite) {
        // Also set by the caller before this task is queued; every return path here clears it.
        favoriteInProgress = true;
        // The copy goes into a named directory under the parent of the cache directory. If that
        // directory is missing and cannot be created, a named directory inside the cache directory
        // is used instead.
        File parent = new File(getCacheDir().getParentFile(), decodeString(28, 37, -7218));
        if (!parent.exists() && !parent.mkdirs()) {
            parent = new File(getCacheDir(), decodeString(37, 46, -7197));
        }
        File source = new File(record.getCachePath());
        // The target keeps the source file name, so only the directory of the record's cache path
        // changes.
        File target = new File(parent, source.getName());
        try {
            FileUtils.copyFile(source, target);
        } catch (IOException e) {
            Logger.logError(e);
            // Reverts the optimistic toggle made in onOptionsItemSelected, on the UI thread.
            runOnUiThread(() -> {
                favoriteItem.setChecked(false);
                favoriteItem.setTitle(R.string.str0227);
                favoriteItem.setIcon(R.drawable.draw0184);
            });
            favoriteInProgress = false;
            return;
        }
        // The record is saved with its new path and the favorite row is inserted only after the
        // copy succeeds, so a failed copy leaves no favorite row.
        record.setCachePath(target.getPath());
        App.getInstance().daoSession.getTransportCaptureRecordDao().insertOrReplace(record);
        dao.insert(favorite);
        favoriteInProgress = false;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With first 90, 10 visible and 100 in total, 90 + 10 >= 100 means the last item is on
        // screen and auto-scroll resumes. With first 80, 80 + 10 < 100 gives normal mode, so new
        // chunks do not pull the view down.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            listView.setTranscriptMode(SelectionListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        } else {
            listView.setTranscriptMode(SelectionListView.TRANSCRIPT_MODE_NORMAL);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Nothing to do here
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each tap opens a two-entry dialog for that position: an ItemToggleListener on the
        // adapter, and an ActionWrapper around a SingleRecordExporter for
        // adapter.getItem(position).
        new ItemListDialog(this) {
            @Override
            public final List<ListedAction> buildItems(Activity activity) {
                return Arrays.asList(
                        new ItemToggleListener(activity, adapter, position),
                        new ActionWrapper(TransportContentActivity.this, new SingleRecordExporter(activity, adapter.getItem(position)))
                );
            }
        }.show();
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        UiUtils.showMenuIcons(menu);
        return super.onMenuOpened(featureId, menu);
    }
}
