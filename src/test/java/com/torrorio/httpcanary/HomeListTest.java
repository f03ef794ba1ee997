package com.torrorio.httpcanary;

import static com.torrorio.httpcanary.AppStartTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.github.valrelia.netbare.http.HttpMethod;
import com.httpcanary.pro.R;
import com.torrorio.httpcanary.base.StringItemsSelectListActivity;
import com.torrorio.httpcanary.capture.Capture;
import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home list: records the capture engine hands on, filtered, sorted, searched and cleared. */
@RunWith(RobolectricTestRunner.class)
public class HomeListTest {

    /** A record as the engine builds it, handed on as a request and then, answered, as its response. */
    static void capture(String sessionId, long time, HttpMethod method, String url, String host, String ip, int port) {
        HttpCaptureRecord record = new HttpCaptureRecord();
        record.setSessionId(sessionId);
        record.setTime(time);
        record.setMethod(method);
        record.setUrl(url);
        record.setHost(host);
        record.setRemoteIp(ip);
        record.setRemotePort(port);
        Capture.getInstance().onRequestCaptured(record);
        record.setCode(200);
        Capture.getInstance().onResponseCaptured(record);
        ShadowLooper.idleMainLooper();
    }

    /** Home with three records: a (oldest), c, b (newest). */
    static HomeActivity homeWithRecords() {
        AppStartTest.start();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        long now = System.currentTimeMillis();
        capture("a", now - 3000, HttpMethod.GET, "http://one.test/a", "one.test", "127.0.0.1", 80);
        capture("b", now - 1000, HttpMethod.POST, "http://two.test/b", "two.test", "127.0.0.2", 8080);
        capture("c", now - 2000, HttpMethod.GET, "http://two.test/c", "two.test", "127.0.0.2", 8080);
        return home;
    }

    static List<String> shown(HomeActivity home) {
        ListView list = home.findViewById(R.id.home_list);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((HttpCaptureRecord) list.getAdapter().getItem(i)).getSessionId());
        }
        return ids;
    }

    /** Opens the screen a tap started, as Android would. */
    public static Activity open(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        return Robolectric.buildActivity(AppStartTest.classOf(intent), intent).setup().get();
    }

    /** Long-presses the listed record at the position and taps its menu entry that reads the label. */
    public static void recordAction(HomeActivity home, int position, int labelId) {
        ListView list = home.findViewById(R.id.home_list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        ArrayList<android.view.View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, home.getString(labelId),
                android.view.View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !((TextView) view).getText().toString().equals(home.getString(labelId)));
        found.get(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Hands the picker's answer back to the screen that started it. */
    public static void answer(Activity from, Activity picker) {
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivity(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    static void answer(Activity from, String... selected) {
        Intent data = new Intent().putStringArrayListExtra(StringItemsSelectListActivity.SELECTED_EXTRA, new ArrayList<>(Arrays.asList(selected)));
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivity(), Activity.RESULT_OK, data);
    }

    @Test
    public void theListShowsCapturedRecords() {
        HomeActivity home = homeWithRecords();
        assertEquals(Arrays.asList("c", "b", "a"), shown(home));
    }

    @Test
    public void filterByAHostOfTheCapture() throws Exception {
        HomeActivity home = homeWithRecords();
        shadowOf(home).clickMenuItem(R.id.home_filter);
        home.findViewById(R.id.id00d6).performClick();
        Activity hosts = open(home);
        ListView choices = hosts.findViewById(R.id.id0175);
        assertEquals("one.test", choices.getAdapter().getItem(1));
        shadowOf(choices).performItemClick(1);
        hosts.onBackPressed();
        answer(home, hosts);
        home.findViewById(R.id.home_filter_apply).performClick();
        assertEquals(Arrays.asList("a"), shown(home));

        home.findViewById(R.id.home_filter_reset).performClick();
        assertEquals(Arrays.asList("b", "c", "a"), shown(home));
    }

    @Test
    public void filterByATypedIp() throws Exception {
        HomeActivity home = homeWithRecords();
        shadowOf(home).clickMenuItem(R.id.home_filter);
        home.findViewById(R.id.id00da).performClick();
        Activity ips = open(home);
        shadowOf(ips).getOptionsMenu().performIdentifierAction(R.id.id017b, 0);
        Activity input = open(ips);
        ((EditText) input.findViewById(R.id.id008b)).setText("127.0.0.9");
        shadowOf(input).getOptionsMenu().performIdentifierAction(R.id.id017f, 0);
        answer(ips, input);
        ListView choices = ips.findViewById(R.id.id0175);
        assertEquals("127.0.0.9", choices.getAdapter().getItem(0));
        shadowOf(choices).performItemClick(0);
        shadowOf(choices).performItemClick(2);
        ips.onBackPressed();
        answer(home, ips);
        home.findViewById(R.id.home_filter_apply).performClick();
        assertEquals(Arrays.asList("a"), shown(home));
    }

    @Test
    public void filterByPortMethodAndKeyword() throws Exception {
        HomeActivity home = homeWithRecords();
        shadowOf(home).clickMenuItem(R.id.home_filter);
        home.findViewById(R.id.id00e0).performClick();
        answer(home, "8080");
        home.findViewById(R.id.home_filter_apply).performClick();
        assertEquals(Arrays.asList("b", "c"), shown(home));

        shadowOf(home).clickMenuItem(R.id.home_filter);
        home.findViewById(R.id.id00de).performClick();
        answer(home, "GET");
        assertEquals("GET", ((TextView) home.findViewById(R.id.id00df)).getText().toString());
        home.findViewById(R.id.home_filter_apply).performClick();
        assertEquals(Arrays.asList("c"), shown(home));

        shadowOf(home).clickMenuItem(R.id.home_filter);
        home.findViewById(R.id.id00e0).performClick();
        answer(home);
        home.findViewById(R.id.id00dc).performClick();
        Activity keyword = open(home);
        ((EditText) keyword.findViewById(R.id.id008a)).setText("/a");
        shadowOf(keyword).getOptionsMenu().performIdentifierAction(R.id.id017f, 0);
        answer(home, keyword);
        home.findViewById(R.id.home_filter_apply).performClick();
        assertEquals(Arrays.asList("a"), shown(home));
    }

    @Test
    public void aSavedFilterComesBackFromTheQuickFilters() throws Exception {
        HomeActivity home = homeWithRecords();
        shadowOf(home).clickMenuItem(R.id.home_filter);
        home.findViewById(R.id.id00de).performClick();
        answer(home, "POST");
        home.findViewById(R.id.home_filter_save).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.getCurrentFocus()).setText("posts");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        home.findViewById(R.id.home_filter_reset).performClick();

        // The filter is stored in the background; the quick filters are opened once it is (seen listed without it).
        await(() -> App.getInstance().daoSession.getFilterLabelDao().count() == 1);
        shadowOf(home).clickMenuItem(R.id.home_filter_labels);
        await(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        ListView labels = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int last = labels.getAdapter().getCount() - 1;
        assertEquals("posts", labels.getAdapter().getItem(last));
        shadowOf(labels).performItemClick(last);
        assertEquals(Arrays.asList("b"), shown(home));
    }

    @Test
    public void sortOldestFirst() {
        HomeActivity home = homeWithRecords();
        shadowOf(home).clickMenuItem(R.id.home_sort);
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.view.ViewGroup) sort.findViewById(R.id.id0280)).getChildAt(3).performClick();
        sort.findViewById(R.id.id027f).performClick();
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("a", "c", "b"), shown(home));
    }

    @Test
    public void sortBySourceAppFromAToZ() {
        HomeActivity home = homeWithRecords();
        ListView list = home.findViewById(R.id.home_list);
        String[] apps = {"alpha", "chat", "beta"};
        for (int i = 0; i < apps.length; i++) {
            ((HttpCaptureRecord) list.getAdapter().getItem(i)).setApp(apps[i]);
        }
        shadowOf(home).clickMenuItem(R.id.home_sort);
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.view.ViewGroup) sort.findViewById(R.id.id0280)).getChildAt(1).performClick();
        sort.findViewById(R.id.id027f).performClick();
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("c", "a", "b"), shown(home));
    }

    @Test
    public void searchKeepsAHistoryAndClosingShowsAllAgain() throws Exception {
        HomeActivity home = homeWithRecords();
        MenuItem item = shadowOf(home).getOptionsMenu().findItem(R.id.home_search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        search.setQuery("two.test", true);
        assertEquals(Arrays.asList("b", "c"), shown(home));
        item.collapseActionView();
        assertEquals(Arrays.asList("b", "c", "a"), shown(home));

        // The search is kept in the background; typing offers it again.
        await(() -> App.getInstance().daoSession.getSearchHistoryDao().count() == 1);
        item.expandActionView();
        search.setQuery("tw", false);
        await(() -> search.getSuggestionsAdapter().getCursor() != null && search.getSuggestionsAdapter().getCursor().getCount() > 0);
        Cursor history = search.getSuggestionsAdapter().getCursor();
        assertTrue(history.moveToFirst());
        assertEquals("two.test", history.getString(1));
        AutoCompleteTextView text = search.findViewById(androidx.appcompat.R.id.search_src_text);
        text.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals(Arrays.asList("b", "c"), shown(home));
    }

    @Test
    public void clearEmptiesTheList() {
        HomeActivity home = homeWithRecords();
        shadowOf(home).clickMenuItem(R.id.home_clear);
        assertEquals(0, shown(home).size());
        assertEquals(android.view.View.VISIBLE, home.findViewById(R.id.home_empty).getVisibility());
    }

    @Test
    public void aNewRecordGoesBelowTheRowsStillPinnedAfterAnUnpin() {
        HomeActivity home = homeWithRecords();
        recordAction(home, 2, R.string.home_pin);
        recordAction(home, 2, R.string.home_pin);
        assertEquals(Arrays.asList("b", "a", "c"), shown(home));
        recordAction(home, 0, R.string.home_unpin);
        capture("d", System.currentTimeMillis(), HttpMethod.GET, "http://one.test/d", "one.test", "127.0.0.1", 80);
        assertEquals(Arrays.asList("a", "d", "b", "c"), shown(home));
    }
}
