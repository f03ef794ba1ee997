/*
 * Shows the frames of a captured WebSocket record as a live list and offers favorite, share and
 * export actions on it. onCreate takes the record from the intent and opens its cached file. A
 * MessageReader then feeds parsed frames into the FrameListAdapter backing the ListView, and
 * onDestroy stops that reader. Favorite lookup, and the file copy and database writes that store a
 * favorite, run on background threads; favoriteInProgress is shared with the UI thread so taps are
 * dropped meanwhile. Export writes the record and one file per frame into a named folder, while
 * tapping or long-pressing a frame opens binary data or copies text.
 */
package com.torrorio.httpcanary.ui.content;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.db.Favorite;
import com.torrorio.httpcanary.db.FavoriteDao;
import com.torrorio.httpcanary.db.WebSocketCaptureRecord;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.ui.menu.InputDialog;
import com.torrorio.httpcanary.ui.capture.FrameListAdapter;
import com.torrorio.httpcanary.ui.preview.PreviewBinaryActivity;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.torrorio.httpcanary.utils.ClipboardUtils;
import com.torrorio.httpcanary.utils.Logger;
import com.torrorio.httpcanary.wire.MessageReader;
import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.common.util.CollectionUtils;
import com.torrorio.common.util.FileUtils;
import com.httpcanary.pro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Acts as its own list listener: scroll position drives auto-scroll, taps open binary frames and
 * long presses copy text frames.
 */
public class WebSocketContentActivity extends BaseActivity implements
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Sliced by decodeString for the intent keys, folder names, frame file suffixes and
     * share-intent strings used below.
     */
    private static short[] encodedChars = {3460, 3462, 3479, 3475, 3474, 3477, 3458, 3512, 3477, 3458, 3460, 3464, 3477, 3459,
            1720, 1722, 1707, 1711, 1710, 1705, 1726, 1668, 1704, 1716, 1710, 1705, 1720, 1726, -2526, -2523, -2510,
            -2517, -2506, -2515, -2512, -2527, -2505, -3085, -3084, -3101, -3078, -3097, -3076, -3103, -3088, -3098,
            -6912, -6822, -6826, -6822, -7159, -7099, -7090, -7095, -3840, -3746, -3769, -3776, -3767, -7711, -7745,
            -7776, -7775, -7768, -9969, -9909, -9902, -9906, -9905, -982, -991, -967, -992, -990, -991, -977, -982,
            -927, -9566, -9570, -9570, -9574, -9559, -9589, -9596, -9589, -9576, -9581, -9531, -9586, -9595, -9571,
            -9596, -9594, -9595, -9589, -9586, -9531, -32455, -32462, -32459, -32454, -32471, -32478, -32575, -32566,
            -32563, -32574, -32559, -32550, -32516, -32571, -32566, -32561, -32570, 18661, 18619, 18617, 18596, 18621,
            18594, 18607, 18606, 18617, 20473, 20470, 20476, 20458, 20471, 20465, 20476, 20406, 20465, 20470, 20460,
            20477, 20470, 20460, 20406, 20473, 20475, 20460, 20465, 20471, 20470, 20406, 20427, 20445, 20438, 20444,
            17752, 17757, 17752, 26122, 26117, 26127, 26137, 26116, 26114, 26127, 26181, 26114, 26117, 26143, 26126,
            26117, 26143, 26181, 26126, 26131, 26143, 26137, 26122, 26181, 26168, 26175, 26169, 26158, 26154, 26150};

    // Intent extra keys for this activity
    public static final String EXTRA_RECORD = decodeString(0, 14, 3559);
    /**
     * Read as an int with a default of 0 in onCreate.
     */
    public static final String EXTRA_VIEW_MODE = decodeString(14, 28, 1755);

    /**
     * Only the value 1 changes behavior here: it hides the favorite menu item.
     */
    private int viewMode;
    /**
     * Parcelled from the intent; addFavorite rewrites its cache path to the copied file and
     * persists it.
     */
    private WebSocketCaptureRecord record;
    private MessageReader parser;
    private ListView listView;
    private FrameListAdapter adapter;
    /**
     * Assigned in onCreateOptionsMenu, so it is null until the menu has been created.
     */
    private MenuItem favoriteItem;
    /**
     * Set on the UI thread before addFavorite is scheduled, cleared by addFavorite on a background
     * thread, and read on the UI thread to ignore favorite toggles while the copy runs.
     */
    private volatile boolean favoriteInProgress;

    /**
     * Same slice decoder as in BasePreviewActivity: chars fromIndex to endIndex minus one, each
     * XORed with key.
     */
    private static String decodeString(int fromIndex, int endIndex, int key) {
        char[] decodedChar = new char[endIndex - fromIndex];
        for (int i = 0; i < endIndex - fromIndex; ++i) {
            decodedChar[i] = (char) (encodedChars[fromIndex + i] ^ key);
        }
        return new String(decodedChar);
    }

    /**
     * Runs on a background thread. The order is copy the file, repoint the record, persist the
     * record, then insert the favorite. If the copy fails, nothing is written to the database and
     * favoriteInProgress is cleared.
     */
    private void addFavorite(FavoriteDao dao, Favorite favorite) {
        // Already set by onOptionsItemSelected before scheduling; setting it again here keeps the
        // guard up for the whole copy.
        favoriteInProgress = true;
        // Copy record file out of the cache directory, falling back to a folder inside it
        File target = new File(getCacheDir().getParentFile(), decodeString(28, 37, -2492));
        if (!target.exists() && !target.mkdirs()) {
            target = new File(getCacheDir(), decodeString(37, 46, -3179));
        }
        File source = new File(record.getCachePath());
        // The copy keeps the source file's name inside the chosen folder.
        File dest = new File(target, source.getName());
        try {
            FileUtils.copyFile(source, dest);
        } catch (IOException e) {
            Logger.logError(e);
            // Reverts, on the UI thread, the checked title and icon that onOptionsItemSelected
            // applied before the copy began, then reports the failure.
            runOnUiThread(() -> {
                favoriteItem.setChecked(false);
                favoriteItem.setTitle(R.string.str0227);
                favoriteItem.setIcon(R.drawable.draw0184);
                showExportFailed();
            });
            favoriteInProgress = false;
            return;
        }
        // Repoints the record first so the row persisted next refers to the copy rather than the
        // cache file.
        record.setCachePath(dest.getPath());
        App.getInstance().daoSession.getWebSocketCaptureRecordDao().insertOrReplace(record);
        // The favorite row is inserted last, only after the record it refers to has been stored.
        dao.insert(favorite);
        favoriteInProgress = false;
    }

    /**
     * Runs on a background thread scheduled by exportToFolder. Each adapter item is written to a
     * file named by its 1-based position plus a type suffix, so the third item (i = 2) gets a name
     * starting with 3. Text and close frames are written as text, and binary, pong and ping frames
     * as bytes. Items of any other type produce no file.
     */
    private void exportRecord(File dir) {
        // If the record itself fails to save, no frame files are written and the failure toast is
        // shown.
        boolean success = record.save(dir, false);
        if (success) {
            for (int i = 0; i < adapter.getCount(); i++) {
                FrameListAdapter.FrameItem frame = (FrameListAdapter.FrameItem) adapter.getItem(i);
                if (frame instanceof FrameListAdapter.TextFrameItem) {
                    String frameDst = new File(dir, (i + 1) + decodeString(46, 50, -6866))
                            .getPath();
                    String text = ((FrameListAdapter.TextFrameItem) frame).text;
                    if (!FileUtils.writeText(frameDst, text)) {
                        // Stops at the first failed write; files already written stay in the
                        // folder.
                        success = false;
                        break;
                    }
                } else if (frame instanceof FrameListAdapter.BinaryFrameItem) {
                    String frameDst = new File(dir, (i + 1) + decodeString(50, 54, -7129))
                            .getPath();
                    byte[] data = ((FrameListAdapter.BinaryFrameItem) frame).data;
                    if (!FileUtils.writeBytes(frameDst, data, false)) {
                        success = false;
                        break;
                    }
                } else if (frame instanceof FrameListAdapter.PongFrameItem) {
                    String frameDst = new File(dir, (i + 1) + decodeString(54, 59, -3794))
                            .getPath();
                    byte[] data = ((FrameListAdapter.PongFrameItem) frame).data;
                    if (!FileUtils.writeBytes(frameDst, data, false)) {
                        success = false;
                        break;
                    }
                } else if (frame instanceof FrameListAdapter.PingFrameItem) {
                    String frameDst = new File(dir, (i + 1) + decodeString(59, 64, -7729))
                            .getPath();
                    byte[] data = ((FrameListAdapter.PingFrameItem) frame).data;
                    if (!FileUtils.writeBytes(frameDst, data, false)) {
                        success = false;
                        break;
                    }
                } else if (frame instanceof FrameListAdapter.CloseFrameItem) {
                    String frameDst = new File(dir, (i + 1) + decodeString(64, 69, -9951))
                            .getPath();
                    // Close frames are saved as their toString output rather than a payload field.
                    String text = frame.toString();
                    if (!FileUtils.writeText(frameDst, text)) {
                        success = false;
                        break;
                    }
                }
            }
        }
        // Both outcomes are posted to the UI thread because this method runs in the background.
        if (!success) {
            runOnUiThread(() -> showExportFailed());
        } else {
            runOnUiThread(() -> showExportSucceeded());
        }
    }

    /**
     * Called with the name entered in InputDialog. The target is a decoded prefix joined directly
     * to that name under the external storage root. A folder that cannot be created is reported
     * and nothing is exported.
     */
    private void exportToFolder(String folder) {
        // Create folder first if it does not exist
        File parent = new File(StoragePaths.externalRoot, decodeString(69, 78, -946) + folder);
        if (!parent.exists() && !parent.mkdirs()) {
            runOnUiThread(() -> showFolderError(folder));
            return;
        }
        // Export record
        BackgroundExecutor.execute(() -> exportRecord(parent));
    }

    /**
     * Receives the inverse flag from refreshFavoriteState. Only the checked case sets title and
     * icon; an unchecked item keeps those from the menu resource.
     */
    private void updateFavoriteMenu(boolean notFavorite) {
        favoriteItem.setVisible(true);
        favoriteItem.setChecked(!notFavorite);
        if (favoriteItem.isChecked()) {
            favoriteItem.setTitle(R.string.str0219);
            favoriteItem.setIcon(R.drawable.draw0138);
        }
    }

    private void showFolderError(String msg) {
        ToastUtils.showLong(listView, getString(R.string.str00be, msg));
    }

    private void showExportSucceeded() {
        // The success message is formatted with a fixed decoded string, not the folder name the
        // user entered.
        ToastUtils.showLong(listView, getString(R.string.str00bf, decodeString(78, 98, -9494)));
    }

    private void showExportFailed() {
        ToastUtils.showLong(listView, R.string.str00bd);
    }

    /**
     * Runs on a background thread: any favorite row with the record's session id marks the record
     * as favorite, and the menu update is posted to the UI thread.
     */
    private void refreshFavoriteState() {
        FavoriteDao dao = App.getInstance().daoSession.getFavoriteDao();
        List<Favorite> favorites = dao.queryBuilder()
                .where(FavoriteDao.Properties.SessionId.eq(record.getSessionId()))
                .build().list();
        boolean notFavorite = CollectionUtils.isEmpty(favorites);
        runOnUiThread(() -> updateFavoriteMenu(notFavorite));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout0030);

        // A missing record closes the screen before any view or reader is set up.
        record = getIntent().getParcelableExtra(EXTRA_RECORD);
        if (record == null) {
            finish();
            return;
        }
        viewMode = getIntent().getIntExtra(EXTRA_VIEW_MODE, 0);

        // Prepare input stream
        FileInputStream stream;
        try {
            // A file that cannot be opened also finishes the activity, since FileNotFoundException
            // is an IOException.
            stream = new FileInputStream(record.getCachePath());
        } catch (IOException e) {
            finish();
            return;
        }

        // Init view
        adapter = new FrameListAdapter(this);
        listView = findViewById(R.id.id0092);
        // Starts pinned to the bottom so frames added by the reader scroll into view; onScroll
        // relaxes this when the user scrolls up.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setOnScrollListener(this);
        listView.setAdapter(adapter);

        // Parse content
        parser = new MessageReader(stream, adapter);
        parser.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu000c, menu);
        favoriteItem = menu.findItem(R.id.id0187);
        // Hide 'favorite' option for view mode 1 or when there is no record
        if (viewMode == 1 || record == null) {
            favoriteItem.setVisible(false);
        } else {
            favoriteItem.setVisible(true);
            if (viewMode != 1) {
                // The favorite lookup queries the database, so it runs in the background and
                // updates the item later.
                BackgroundExecutor.execute(this::refreshFavoriteState);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (parser != null) {
            // Null when onCreate finished early, before the reader was created.
            parser.stop();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FrameListAdapter.FrameItem item = (FrameListAdapter.FrameItem) adapter.getItem(position);
        if (item instanceof FrameListAdapter.BinaryFrameItem) {
            Intent intent = new Intent(this, PreviewBinaryActivity.class);
            // Binary payloads go to a file named by the current time in milliseconds under a
            // subfolder of the external cache, and that path is passed to the preview activity.
            File dir = new File(getExternalCacheDir(), decodeString(98, 104, -32421));
            File dst = new File(dir, String.valueOf(System.currentTimeMillis()));
            byte[] data = ((FrameListAdapter.BinaryFrameItem) item).data;
            FileUtils.writeBytes(dst.getPath(), data, false);
            intent.putExtra(decodeString(104, 115, -32605), dst.getPath());
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        FrameListAdapter.FrameItem item = (FrameListAdapter.FrameItem) adapter.getItem(position);
        if (item instanceof FrameListAdapter.TextFrameItem) {
            if (ClipboardUtils.copyToClipboard(((FrameListAdapter.TextFrameItem) item).text)) {
                ToastUtils.showShort(listView, R.string.str00c2);
            } else {
                ToastUtils.showShort(listView, R.string.str00c1);
            }
        }
        // Returning true consumes the long press, so the item is not also handled by onItemClick.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.id0187) {
            // Block user action while the record file is being copied
            if (favoriteInProgress) {
                return true;
            }

            FavoriteDao dao = App.getInstance().daoSession.getFavoriteDao();
            // isChecked here is the state before this tap; the flip below is applied after the
            // database change is made or scheduled.
            if (item.isChecked()) {
                // Favorite --> normal
                dao.deleteByKey(record.getSessionId());
            } else {
                // Normal --> favorite
                Favorite favorite = new Favorite();
                favorite.setSessionId(record.getSessionId());
                favorite.setType(record.getType());
                favorite.setTimestamp(System.currentTimeMillis());
                // Set on the UI thread before scheduling, so a second tap that arrives before the
                // background task starts is ignored.
                favoriteInProgress = true;
                BackgroundExecutor.execute(() -> addFavorite(dao, favorite));
            }
            // The item is flipped immediately; for a new favorite, addFavorite reverts it if the
            // copy fails.
            item.setChecked(!item.isChecked());
            item.setTitle(item.isChecked() ? R.string.str0219 : R.string.str0227);
            item.setIcon(item.isChecked() ? R.drawable.draw0138 : R.drawable.draw0184);
        } else if (item.getItemId() == R.id.id0197) {
            String path = record.getCachePath();
            // The authority is the package name plus a decoded suffix, and it has to match a
            // FileProvider declared for the app.
            String authority = getPackageName() + decodeString(115, 124, 18635);
            Uri fileUri = FileProvider.getUriForFile(this, authority, new File(path));
            Intent intent = new Intent(decodeString(124, 150, 20376));
            intent.setType(decodeString(150, 153, 17778));
            intent.putExtra(decodeString(153, 180, 26219), fileUri);
            // The share intent starts only when some activity resolves it; otherwise a toast is
            // shown.
            if (getPackageManager().resolveActivity(intent, 0) != null) {
                startActivity(intent);
            } else {
                ToastUtils.showLong(listView, R.string.str038b);
            }
        } else if (item.getItemId() == R.id.id0193) {
            // The dialog hands the entered folder name to exportToFolder.
            InputDialog.show(this, this::exportToFolder);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: firstVisibleItem 10, visibleItemCount 8 and totalItemCount 20 give 18 < 20, so
        // the last frame is off screen and auto-scroll stops; at 12 + 8 = 20 it resumes.
        if (firstVisibleItem + visibleItemCount < totalItemCount) {
            listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        } else {
            listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Ignore
    }
}
