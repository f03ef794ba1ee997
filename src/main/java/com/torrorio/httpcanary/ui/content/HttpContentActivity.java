/*
 * Shows one captured HTTP exchange as swipeable tabs. There is always a detail page built from the
 * launching intent's extras, plus one content page each for the request and response files when
 * their paths are set. The record arrives as a parcelable extra in onCreate, and every menu action
 * later reads that same captureRecord field. Adding a favorite copies the capture files into a
 * persistent directory off the UI thread, then stores both the record and a Favorite row; the
 * volatile saving flag makes further taps on the item do nothing until that work ends. The share
 * and save items build dialogs only from the files that are non-empty.
 */
package com.torrorio.httpcanary.ui.content;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.capture.Capture;
import com.torrorio.httpcanary.db.Favorite;
import com.torrorio.httpcanary.db.FavoriteDao;
import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.ext.CurlCommandParser;
import com.torrorio.httpcanary.model.ContentInfo;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.ui.action.item.ActionWrapper;
import com.torrorio.httpcanary.ui.action.item.FileShareAction;
import com.torrorio.httpcanary.ui.action.item.ShareTextAction;
import com.torrorio.httpcanary.ui.export.task.RecordTask;
import com.torrorio.httpcanary.ui.export.task.RequestBodyTask;
import com.torrorio.httpcanary.ui.export.task.RequestTask;
import com.torrorio.httpcanary.ui.export.task.ResponseBodyTask;
import com.torrorio.httpcanary.ui.export.task.ResponseTask;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.torrorio.httpcanary.utils.Logger;
import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.common.util.CollectionUtils;
import com.torrorio.common.util.FileUtils;
import com.torrorio.common.util.PrefStore;
import com.httpcanary.pro.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HttpContentActivity extends BaseActivity {
    // Must be initialized before the constants below, which are decoded from it.
    private static short[] CHARS_TABLE = new short[]{5039, 5037, 5052, 5048, 5049, 5054, 5033, 5011, 5054, 5033, 5039, 5027, 5054, 5032, 7376, 7378, 7363, 7367, 7366, 7361, 7382, 7404, 7360, 7388, 7366, 7361, 7376, 7382, 3917, 3905, 3904, 3930, 3915, 3904, 3930, 3953, 3931, 3932, 3911, 7425, 7437, 7436, 7446, 7431, 7436, 7446, 7485, 7434, 7431, 7427, 7430, 7431, 7440, 7485, 7438, 7435, 7436, 7431, 5254, 5258, 5259, 5265, 5248, 5259, 5265, 5306, 5261, 5248, 5252, 5249, 5248, 5271, 5270, 7428, 7432, 7433, 7443, 7426, 7433, 7443, 7480, 7438, 7433, 7425, 7432, 7421, 7408, 7419, 7398, 7360, 7408, 7417, 7417, 7404, 7418, 7403, -5781, -5780, -5765, -5790, -5761, -5788, -5767, -5784, -5762, -8530, -8535, -8514, -8537, -8518, -8543, -8516, -8531, -8517, 27642, 27558, 27579, 27579, 27552, 21134, 21145, 21130, 21141, 21145, 21131, 21155, 21136, 21145, 21130, 21145, 21136, 31681, 31702, 31685, 31706, 31702, 31684, 31724, 31711, 31702, 31685, 31702, 31711};

    /**
     * Intent extra keys: EXTRA_RECORD holds the HttpCaptureRecord parcelable, and EXTRA_TYPE holds
     * an int that defaults to 0, where 1 keeps the favorite item hidden.
     */
    public static final String EXTRA_RECORD = decode(0, 14, 5068);
    public static final String EXTRA_TYPE = decode(14, 28, 7347);

    /**
     * Keys of the Bundle handed to each ContentDetailFragment; onCreate fills them per request or
     * response file.
     */
    public static final String ARG_URI = decode(28, 39, 3886);
    public static final String ARG_LINE = decode(39, 58, 7522);
    public static final String ARG_HEADERS = decode(58, 73, 5349);
    public static final String ARG_INFO = decode(73, 85, 7527);
    public static final String ARG_BODY_OFFSET = decode(85, 96, 7327);

    private HttpCaptureRecord captureRecord;
    private int type;
    private ViewPager viewPager;
    private MenuItem favoriteItem;
    /**
     * Volatile because saveFavorite writes it on a background thread while onOptionsItemSelected
     * reads it on the UI thread.
     */
    private volatile boolean saving;

    // XOR-decodes the characters CHARS_TABLE[begin, end) with the given key.
    private static String decode(int begin, int end, int key) {
        // The result has end - begin characters, so decode(0, 14, key) yields a 14-character
        // string from the first 14 table entries.
        char[] ret = new char[end - begin];
        for (int i = 0; i < (end - begin); i++)
            ret[i] = (char) (HttpContentActivity.CHARS_TABLE[begin + i] ^ key);
        return new String(ret);
    }

    // Copies the captured request/response files to persistent storage before storing the record.
    private void saveFavorite(FavoriteDao dao, Favorite favorite) {
        saving = true;
        // Paths are rewritten on toSave rather than on captureRecord, so the pages already open
        // keep reading the original files.
        HttpCaptureRecord toSave = new HttpCaptureRecord();
        toSave.copyFrom(captureRecord);
        // The target is a named subdirectory beside the cache directory, under the cache
        // directory's parent; if it is missing and cannot be made, a named subdirectory inside the
        // cache directory is used instead.
        File filesDir = new File(getCacheDir().getParentFile(), decode(96, 105, -5875));
        if (!filesDir.exists() && !filesDir.mkdirs())
            filesDir = new File(getCacheDir(), decode(105, 114, -8504));
        if (toSave.getReqFilePath() != null) {
            File src = new File(toSave.getReqFilePath());
            // The copy keeps the source file's name.
            File dest = new File(filesDir, src.getName());
            try {
                FileUtils.copyFile(src, dest);
                toSave.setReqFilePath(dest.getPath());
            } catch (IOException e) {
                // A failed copy unchecks the menu item on the UI thread, clears saving and returns
                // before any database write, so no Favorite row refers to a copy that is not
                // there.
                Logger.logError(e);
                runOnUiThread(() -> setFavoriteChecked(false));
                saving = false;
                return;
            }
        }
        if (toSave.getResFilePath() != null) {
            File src = new File(toSave.getResFilePath());
            File dest = new File(filesDir, src.getName());
            try {
                FileUtils.copyFile(src, dest);
                toSave.setResFilePath(dest.getPath());
            } catch (IOException e) {
                // The same abort applies here; a request file already copied above stays on disk.
                Logger.logError(e);
                runOnUiThread(() -> setFavoriteChecked(false));
                saving = false;
                return;
            }
        }
        // insertOrReplace overwrites any stored record with the same key, so favoriting the same
        // capture again does not fail. The Favorite row is inserted only after the record itself
        // is stored.
        App.getInstance().daoSession.getHttpCaptureRecordDao().insertOrReplace(toSave);
        dao.insert(favorite);
        saving = false;
    }

    /**
     * Must run on the UI thread because it touches the menu item; background callers post it
     * through runOnUiThread. Its title and icon pairs match the ones onOptionsItemSelected sets.
     */
    private void setFavoriteChecked(boolean checked) {
        favoriteItem.setVisible(true);
        favoriteItem.setChecked(checked);
        favoriteItem.setTitle(checked ? R.string.str0219 : R.string.str0227);
        favoriteItem.setIcon(checked ? R.drawable.draw0138 : R.drawable.draw0184);
    }

    /**
     * Runs on the background executor; the capture counts as a favorite when at least one Favorite
     * row has its session id.
     */
    private void refreshFavoriteState() {
        FavoriteDao dao = App.getInstance().daoSession.getFavoriteDao();
        boolean inFavorites = CollectionUtils.isPresent(dao.queryBuilder()
                .where(FavoriteDao.Properties.SessionId.eq(captureRecord.getSessionId())).build().list());
        runOnUiThread(() -> setFavoriteChecked(inFavorites));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout002e);

        captureRecord = getIntent().getParcelableExtra(EXTRA_RECORD);
        // With no record the activity finishes at once; onCreateOptionsMenu then returns false for
        // the same reason.
        if (captureRecord == null) {
            finish();
            return;
        }
        type = getIntent().getIntExtra(EXTRA_TYPE, 0);

        viewPager = findViewById(R.id.id0147);
        TabLayout tabLayout = findViewById(R.id.id014a);
        tabLayout.setupWithViewPager(viewPager);

        // Pages are built only when this named file exists in the cache directory; otherwise
        // onCreate returns with the tabs bound to a pager that has no adapter, and the counter at
        // the end is not updated.
        File file = new File(getCacheDir(), decode(114, 119, 27604));
        if (!file.exists())
            return;

        List<Fragment> fragmentList = new ArrayList<>();

        HttpDetailFragment recordFragment = new HttpDetailFragment();
        // The detail page receives the full intent extras, including EXTRA_RECORD.
        recordFragment.setArguments(getIntent().getExtras());
        fragmentList.add(recordFragment);

        // A request page is added only for a non-null path; ARG_LINE and ARG_INFO are left out
        // when the request line is null or ContentInfo.parse gives null.
        if (captureRecord.getReqFilePath() != null) {
            File reqFile = new File(captureRecord.getReqFilePath());
            ContentDetailFragment fragment = new ContentDetailFragment();
            Bundle args = new Bundle();
            args.putParcelable(ARG_URI, Uri.fromFile(reqFile));
            args.putParcelableArrayList(ARG_HEADERS, (ArrayList<? extends Parcelable>) captureRecord.getReqHeaders());
            String requestLine = captureRecord.getRequestLine();
            if (requestLine != null)
                args.putString(ARG_LINE, requestLine);
            ContentInfo info = ContentInfo.parse(captureRecord.getReqHeaders());
            if (info != null)
                args.putParcelable(ARG_INFO, info);
            // Tells the fragment where the body starts inside the file, past the stored header
            // block.
            args.putInt(ARG_BODY_OFFSET, captureRecord.getReqBodyOffset());
            fragment.setArguments(args);
            fragmentList.add(fragment);
        }

        if (captureRecord.getResFilePath() != null) {
            File resFile = new File(captureRecord.getResFilePath());
            ContentDetailFragment fragment = new ContentDetailFragment();
            Bundle args = new Bundle();
            args.putParcelable(ARG_URI, Uri.fromFile(resFile));
            args.putParcelableArrayList(ARG_HEADERS, (ArrayList<? extends Parcelable>) captureRecord.getResHeaders());
            String statusLine = captureRecord.getStatusLine();
            if (statusLine != null)
                args.putString(ARG_LINE, statusLine);
            ContentInfo info = ContentInfo.parse(captureRecord.getResHeaders());
            if (info != null)
                args.putParcelable(ARG_INFO, info);
            args.putInt(ARG_BODY_OFFSET, captureRecord.getResBodyOffset());
            fragment.setArguments(args);
            fragmentList.add(fragment);
        }

        // Keeps every page alive: with detail, request and response pages there are 3, so the
        // limit is 2. With only the detail page the value is 0, which ViewPager raises to its
        // minimum of 1.
        viewPager.setOffscreenPageLimit(fragmentList.size() - 1);
        // Titles are matched to pages only by position (detail, then request, then response). If
        // the request file is absent, the response page takes the second title.
        viewPager.setAdapter(new ContentPagerAdapter(getSupportFragmentManager(), fragmentList.toArray(new Fragment[0])));

        // Reads a stored int, adds one and commits it under the key decoded from the next table
        // slice.
        PrefStore prefStore = StoragePaths.openStore();
        int count = prefStore.getInt(decode(119, 131, 21244));
        prefStore.putInt(decode(131, 143, 31667), ++count);
        prefStore.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (captureRecord == null)
            return false;
        getMenuInflater().inflate(R.menu.menu0009, menu);
        favoriteItem = menu.findItem(R.id.id0187);

        // The item is hidden for type 1, or while the record is still processing and the capture's
        // VPN config is enabled.
        boolean vpnEnabled = captureRecord.getStatus() == HttpCaptureRecord.STATUS_PROCESSING && Capture.getInstance().vpnConfig.enabled;
        if (type == 1 || captureRecord == null || vpnEnabled) {
            favoriteItem.setVisible(false);
        } else {
            favoriteItem.setVisible(true);
            if (type != 1)
                BackgroundExecutor.execute(this::refreshFavoriteState);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.id0187) {
            // Taps during a copy are consumed without effect.
            if (saving)
                return true;
            FavoriteDao dao = App.getInstance().daoSession.getFavoriteDao();
            if (item.isChecked()) {
                // Unfavoriting deletes only the Favorite row keyed by session id; the stored
                // record and any copied files stay.
                dao.deleteByKey(captureRecord.getSessionId());
            } else {
                final Favorite favorite = new Favorite();
                favorite.setSessionId(captureRecord.getSessionId());
                favorite.setType(captureRecord.getType());
                favorite.setTimestamp(System.currentTimeMillis());
                // Set before the task is queued, so a second tap that lands before saveFavorite
                // starts is ignored.
                saving = true;
                BackgroundExecutor.execute(() -> saveFavorite(dao, favorite));
            }
            // The item is flipped at once; if the copy fails, saveFavorite flips it back with
            // setFavoriteChecked(false).
            item.setChecked(!item.isChecked());
            item.setTitle(item.isChecked() ? R.string.str0219 : R.string.str0227);
            item.setIcon(item.isChecked() ? R.drawable.draw0138 : R.drawable.draw0184);
        } else if (item.getItemId() == R.id.id0197) {
            List actions = new ArrayList<>();

            String reqFilePath = captureRecord.getReqFilePath();
            String resFilePath = captureRecord.getResFilePath();
            if (!TextUtils.isEmpty(reqFilePath) && new File(reqFilePath).length() > 0)
                actions.add(new FileShareAction(this, R.string.str01ec, new String[]{reqFilePath}));
            if (!TextUtils.isEmpty(resFilePath) && new File(resFilePath).length() > 0)
                actions.add(new FileShareAction(this, R.string.str01ed, new String[]{resFilePath}));
            // The size is 2 here only when both file shares were added, because the curl share is
            // appended afterwards; that case gains a combined two-file share.
            if (actions.size() == 2)
                actions.add(new FileShareAction(this, R.string.str01ea, new String[]{reqFilePath, resFilePath}));

            actions.add(new ShareTextAction(this, CurlCommandParser.toCurlCommand(captureRecord)));
            new ActionsDialog(this, actions).show();
        } else if (item.getItemId() == R.id.id0193) {
            String reqFilePath = captureRecord.getReqFilePath();
            String resFilePath = captureRecord.getResFilePath();
            if (TextUtils.isEmpty(reqFilePath) && TextUtils.isEmpty(resFilePath)) {
                ToastUtils.showToast(viewPager, R.string.str01e5);
            } else {
                List saveTasks = new ArrayList<>();
                boolean hasRequest = false;
                long reqLength;
                // reqLength is assigned only when the path is non-empty. The body task needs the
                // file to be longer than the body offset; for example, a file of 300 bytes with
                // offset 300 holds only headers, so only RequestTask is offered.
                if (!TextUtils.isEmpty(reqFilePath) && (reqLength = new File(reqFilePath).length()) > 0) {
                    saveTasks.add(new ActionWrapper(this, new RequestTask(this, captureRecord)));
                    if (captureRecord.mayHaveRequestBody() && reqLength > captureRecord.getReqBodyOffset())
                        saveTasks.add(new ActionWrapper(this, new RequestBodyTask(this, captureRecord)));
                    hasRequest = true;
                }
                boolean hasResponse = false;
                long resLength;
                if (!TextUtils.isEmpty(resFilePath) && (resLength = new File(resFilePath).length()) > 0) {
                    saveTasks.add(new ActionWrapper(this, new ResponseTask(this, captureRecord)));
                    if (captureRecord.hasResponseBody() && resLength > captureRecord.getResBodyOffset())
                        saveTasks.add(new ActionWrapper(this, new ResponseBodyTask(this, captureRecord)));
                    hasResponse = true;
                }
                // The whole record can only be saved when both request and response are present.
                if (hasResponse && hasRequest)
                    saveTasks.add(new RecordTask(this, captureRecord));
                // The list can be empty when both paths are set but both files are zero bytes.
                if (!saveTasks.isEmpty()) {
                    new ActionsDialog(this, saveTasks).show();
                } else {
                    ToastUtils.showToast(viewPager, R.string.str01e5);
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Backs the pager with a fixed array of fragments built once in onCreate; titles come from a
     * string array read when the adapter is created.
     */
    private final class ContentPagerAdapter extends FragmentPagerAdapter {
        private Fragment[] fragments;
        private String[] titles;

        private ContentPagerAdapter(FragmentManager fm, Fragment[] fragments) {
            super(fm);
            this.fragments = fragments;
            titles = getResources().getStringArray(R.array.array0011);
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
