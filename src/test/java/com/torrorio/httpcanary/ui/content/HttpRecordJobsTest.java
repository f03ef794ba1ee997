package com.torrorio.httpcanary.ui.content;

import static com.torrorio.httpcanary.AppStartTest.await;
import static com.torrorio.httpcanary.ui.content.StreamRecordDetailTest.click;
import static com.torrorio.httpcanary.ui.content.StreamRecordDetailTest.exportDir;
import static com.torrorio.httpcanary.ui.content.StreamRecordDetailTest.name;
import static com.torrorio.httpcanary.ui.content.StreamRecordDetailTest.find;
import static com.torrorio.httpcanary.ui.content.StreamRecordDetailTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.github.valrelia.netbare.http.HttpMethod;
import com.github.valrelia.netbare.http.HttpProtocol;
import com.httpcanary.pro.R;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.AppStartTest;
import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.db.HttpCaptureRecord.Entry;
import com.torrorio.httpcanary.ui.preview.PreviewAudioActivity;
import com.torrorio.httpcanary.ui.preview.PreviewCookieActivity;
import com.torrorio.httpcanary.ui.preview.PreviewFormActivity;
import com.torrorio.httpcanary.ui.preview.PreviewJsonActivity;
import com.torrorio.httpcanary.ui.preview.PreviewSetCookiesActivity;
import com.torrorio.httpcanary.ui.preview.PreviewURLActivity;
import com.torrorio.httpcanary.widget.JsonRecyclerView;
import com.torrorio.httpcanary.widget.SimulateListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** An HTTP record's request and response, their previews, export and share. */
@RunWith(RobolectricTestRunner.class)
public class HttpRecordJobsTest {

    static final String REQUEST_HEAD = "POST /x?a=1 HTTP/1.1\r\nHost: a.test\r\nCookie: sid=42; lang=en\r\n"
            + "Referer: http://a.test/?q=1\r\nX-Time: 1700000000000\r\n"
            + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: 7\r\n\r\n";
    static final String RESPONSE_HEAD = "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\n"
            + "Set-Cookie: sid=43; Path=/\r\nContent-Disposition: attachment; filename=\"data.json\"\r\n"
            + "Content-Length: 17\r\n\r\n";

    /** A finished POST with a form body and a JSON answer, stored as the capture stores one. */
    static HttpCaptureRecord record(App app) throws Exception {
        File req = write(new File(app.getCacheDir(), "http/s1.req"), (REQUEST_HEAD + "k=v&x=y").getBytes());
        File res = write(new File(app.getCacheDir(), "http/s1.res"),
                (RESPONSE_HEAD + "{\"a\":[1,2],\"b\":2}").getBytes());
        List<Entry> reqHeaders = Arrays.asList(new Entry("Host", "a.test"), new Entry("Cookie", "sid=42; lang=en"),
                new Entry("Referer", "http://a.test/?q=1"), new Entry("X-Time", "1700000000000"),
                new Entry("Content-Type", "application/x-www-form-urlencoded"), new Entry("Content-Length", "7"));
        List<Entry> resHeaders = Arrays.asList(new Entry("Content-Type", "application/json"),
                new Entry("Set-Cookie", "sid=43; Path=/"),
                new Entry("Content-Disposition", "attachment; filename=\"data.json\""),
                new Entry("Content-Length", "17"));
        HttpCaptureRecord record = new HttpCaptureRecord("s1", HttpCaptureRecord.STATUS_COMPLETE, "app",
                "http://a.test/x?a=1", "a.test", "127.0.0.1", 80, System.currentTimeMillis(), 25L, 200, "OK", false,
                reqHeaders, resHeaders,
                HttpMethod.POST, HttpProtocol.HTTP_1_1, HttpProtocol.HTTP_1_1, REQUEST_HEAD.length(),
                RESPONSE_HEAD.length(), req.getPath(), res.getPath());
        app.daoSession.getHttpCaptureRecordDao().insert(record);
        return record;
    }

    /** A single tap as a finger makes it (the text views listen through a gesture detector). */
    static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        T opened = Robolectric.buildActivity(screen, next).setup().get();
        assertFalse(opened.isFinishing());
        return opened;
    }

    /** Taps the header row whose text holds {@code text}. */
    static void header(Activity screen, String text) {
        ArrayList<View> rows = new ArrayList<>();
        screen.findViewById(R.id.id0133).findViewsWithText(rows, text, View.FIND_VIEWS_WITH_TEXT);
        rows.get(0).performClick();
    }

    @Test
    public void aRequestFilePreviewsItsFormCookiesAndReferrerQuery() throws Exception {
        App app = AppStartTest.start();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = new Intent(app, HttpFilePreviewActivity.class)
                .setData(Uri.fromFile(new File(record(app).getReqFilePath())));
        HttpFilePreviewActivity screen = Robolectric.buildActivity(HttpFilePreviewActivity.class, intent).setup().get();
        await(() -> screen.findViewById(R.id.id01ea) != null);
        tap(screen.findViewById(R.id.id01ea));
        PreviewFormActivity form = next(screen, PreviewFormActivity.class);
        assertEquals(2, ((SimulateListView) form.findViewById(R.id.id01e9)).getAdapter().getCount());
        header(screen, "lang=en");
        PreviewCookieActivity cookies = next(screen, PreviewCookieActivity.class);
        assertEquals(2, ((ListView) cookies.findViewById(R.id.id0175)).getAdapter().getCount());
        header(screen, "?q=1");
        PreviewURLActivity url = next(screen, PreviewURLActivity.class);
        assertEquals(1, ((SimulateListView) url.findViewById(R.id.id01f2)).getAdapter().getCount());
        // Any other header offers to copy its value.
        header(screen, "a.test");
        click(ShadowDialog.getLatestDialog(), screen.getString(R.string.str0020));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("a.test", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // A time in milliseconds is offered as a date.
        header(screen, "1700000000000");
        click(ShadowDialog.getLatestDialog(), screen.getString(R.string.str0027));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFileWithoutHeadersShowsAnErrorWhoseDismissalClosesTheScreen() throws Exception {
        App app = AppStartTest.start();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        File file = write(new File(app.getCacheDir(), "http/bad.res"), "no headers".getBytes());
        Intent intent = new Intent(app, HttpFilePreviewActivity.class).setData(Uri.fromFile(file));
        HttpFilePreviewActivity screen = Robolectric.buildActivity(HttpFilePreviewActivity.class, intent).setup().get();
        await(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aResponseFileShowsHeadersTextHexAndAJsonPreviewOpeningTheTree() throws Exception {
        App app = AppStartTest.start();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        HttpCaptureRecord record = record(app);
        Intent intent = new Intent(app, HttpFilePreviewActivity.class)
                .setData(Uri.fromFile(new File(record.getResFilePath())));
        HttpFilePreviewActivity screen = Robolectric.buildActivity(HttpFilePreviewActivity.class, intent).setup().get();
        await(() -> screen.findViewById(R.id.id01ed) != null);
        String body = "{\"a\":[1,2],\"b\":2}";
        TextView bodyText = screen.findViewById(R.id.id014b).findViewById(R.id.id013c);
        assertEquals(body, bodyText.getText().toString());
        TextView wholeText = screen.findViewById(R.id.id0149).findViewById(R.id.id013c);
        assertEquals(RESPONSE_HEAD + body, wholeText.getText().toString());
        assertEquals(4, ((SimulateListView) screen.findViewById(R.id.id0133)).getAdapter().getCount());
        assertTrue(((ListView) screen.findViewById(R.id.id0134)).getAdapter().getCount() > 0);

        // The body copied as text through its menu.
        tap(bodyText);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(body, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The Set-Cookie header opens its preview.
        header(screen, "sid=43");
        next(screen, PreviewSetCookiesActivity.class);

        // The JSON preview opens the tree.
        tap(screen.findViewById(R.id.id01ed));
        PreviewJsonActivity tree = next(screen, PreviewJsonActivity.class);
        RecyclerView rows = find(tree.getWindow().getDecorView(), JsonRecyclerView.class);
        await(() -> rows.getAdapter() != null);
        int shown = rows.getAdapter().getItemCount();
        shadowOf(tree).clickMenuItem(R.id.id018c);
        assertTrue(rows.getAdapter().getItemCount() < shown); // the tree folds up
    }

    @Test
    public void aRecordIsFavouredExportedWholeOrInPartsAndSharedAsText() throws Exception {
        App app = AppStartTest.start();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HttpCaptureRecord record = record(app);
        Intent intent = StreamRecordDetailTest.fromHome(record);
        HttpContentActivity screen = Robolectric.buildActivity(HttpContentActivity.class, intent).setup().get();

        // Favourite: the item shows the record's state once it is read (an icon is set then); a tap adds it, and
        // both files are copied out of the cache and the stored record points at the copies.
        MenuItem favourite = shadowOf(screen).getOptionsMenu().findItem(R.id.id0187);
        await(() -> favourite.getIcon() != null);
        assertEquals(screen.getString(R.string.str0227), favourite.getTitle().toString());
        screen.onOptionsItemSelected(favourite);
        assertEquals(screen.getString(R.string.str0219), favourite.getTitle().toString());
        await(() -> app.daoSession.getFavoriteDao().count() == 1);
        HttpCaptureRecord kept = app.daoSession.getHttpCaptureRecordDao().load("s1");
        assertTrue(!kept.getReqFilePath().equals(record.getReqFilePath()) && new File(kept.getResFilePath()).exists());

        // Export of the whole record, of the request body alone and of the response with its body.
        export(screen, R.string.str01e4, "whole");
        export(screen, R.string.str01e7, "reqbody");
        export(screen, R.string.str01e8, "response");
        File[] dirs = new File[3];
        await(() -> (dirs[0] = exportDir("whole")) != null && dirs[0].list().length == 6
                && (dirs[1] = exportDir("reqbody")) != null && dirs[1].list().length == 1
                && (dirs[2] = exportDir("response")) != null && dirs[2].list().length == 3);
        assertEquals("k=v&x=y", new String(Files.readAllBytes(dirs[1].listFiles()[0].toPath())));
        assertTrue(new File(dirs[2], "data.json").exists()); // the body keeps the name its disposition gives

        // Share: the record as a cURL command; this host has no app to take it, which the screen says.
        shadowOf(screen).clickMenuItem(R.id.id0197);
        click(ShadowDialog.getLatestDialog(), screen.getString(R.string.str01eb));
        assertEquals(screen.getString(R.string.str038b), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLongPressOnTheSetCookieRowCopiesOneCookieALine() throws Exception {
        App app = AppStartTest.start();
        HttpCaptureRecord record = record(app);
        List<Entry> headers = new ArrayList<>(record.getResHeaders());
        headers.add(new Entry("Set-Cookie", "lang=en"));
        record.setResHeaders(headers);
        // The details page, given the extras its screen gets.
        HttpDetailFragment details = new HttpDetailFragment();
        details.setArguments(StreamRecordDetailTest.fromHome(record).getExtras());
        androidx.appcompat.app.AppCompatActivity screen =
                Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, details).commitNow();
        ListView rows = details.getView().findViewById(R.id.id0142);
        String title = screen.getString(R.string.str01db);
        ArrayList<View> found = new ArrayList<>();
        int row = 0;
        while (found.isEmpty()) {
            rows.getAdapter().getView(row++, null, rows).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        }
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, row - 1, row - 1);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("sid=43; Path=/\nlang=en", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aCookieValueHoldingEqualsSignsIsShownWhole() {
        App app = AppStartTest.start();
        Intent intent = new Intent(app, PreviewCookieActivity.class)
                .putExtra(PreviewCookieActivity.EXTRA_COOKIES, "sid=YWI=; lang=en");
        PreviewCookieActivity cookies = Robolectric.buildActivity(PreviewCookieActivity.class, intent).setup().get();
        android.widget.ListAdapter rows = ((ListView) cookies.findViewById(R.id.id0175)).getAdapter();
        assertEquals(2, rows.getCount());
        assertEquals("YWI=", ((android.util.Pair<?, ?>) rows.getItem(0)).second);
    }

    private static void export(Activity screen, int task, String folder) {
        shadowOf(screen).clickMenuItem(R.id.id0193);
        click(ShadowDialog.getLatestDialog(), screen.getString(task));
        name((AlertDialog) ShadowDialog.getLatestDialog(), folder);
    }

    /** A response file of one content type, opened where its exported copy opens. */
    private static HttpFilePreviewActivity response(App app, String type, byte[] body) throws Exception {
        byte[] head = ("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\n\r\n").getBytes();
        byte[] bytes = Arrays.copyOf(head, head.length + body.length);
        System.arraycopy(body, 0, bytes, head.length, body.length);
        File file = write(new File(app.getCacheDir(), "http/" + type.replace('/', '.')), bytes);
        Intent intent = new Intent(app, HttpFilePreviewActivity.class).setData(Uri.fromFile(file));
        return Robolectric.buildActivity(HttpFilePreviewActivity.class, intent).setup().get();
    }

    @Test
    public void anAudioResponseOpensThePlayer() throws Exception {
        App app = AppStartTest.start();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        HttpFilePreviewActivity audio = response(app, "audio/mpeg", new byte[]{'I', 'D', '3', 3, 0});
        // The content page is added once the file has been read off the main thread.
        await(() -> audio.findViewById(R.id.id0148) != null);
        ViewGroup preview = audio.findViewById(R.id.id0148);
        await(() -> preview.getChildCount() == 3);
        preview.getChildAt(2).performClick();
        next(audio, PreviewAudioActivity.class);
    }

    @Test
    public void anImageResponseOpensTheImagePreview() throws Exception {
        App app = AppStartTest.start();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        HttpFilePreviewActivity image = response(app, "image/png", png.toByteArray());
        // The content page is added once the file has been read off the main thread.
        await(() -> image.findViewById(R.id.id0148) != null);
        ViewGroup preview = image.findViewById(R.id.id0148);
        // The image is clickable once it has loaded.
        await(() -> preview.getChildCount() == 3 && preview.getChildAt(2).hasOnClickListeners());
        preview.getChildAt(2).performClick();
        next(image, com.torrorio.httpcanary.ui.preview.PreviewImageActivity.class);
    }

    @Test
    public void aSavedRecordOpenedFromAFileManagerReachesItsPreview() throws Exception {
        App app = AppStartTest.start();
        HttpCaptureRecord record = record(app);
        File saved = new File(app.getCacheDir(), "saved");
        assertTrue(record.save(saved));
        File raw = StreamRecordDetailTest.same(saved, new File(record.getReqFilePath()));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(raw), "application/octet-stream");
        List<android.content.pm.ResolveInfo> apps = app.getPackageManager().queryIntentActivities(view, 0);
        assertTrue(apps.stream().anyMatch(info -> info.activityInfo.name.equals(FilePreviewResolverActivity.class.getName())));
        Activity resolver = Robolectric.buildActivity(FilePreviewResolverActivity.class, view).setup().get();
        assertEquals(Uri.fromFile(raw), next(resolver, HttpFilePreviewActivity.class).getIntent().getData());
    }

    @Test
    public void theHexPageCountsLineOffsetsInHex() throws Exception {
        App app = AppStartTest.start();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        byte[] body = new byte[200];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        HttpFilePreviewActivity screen = response(app, "application/octet-stream", body);
        await(() -> screen.findViewById(R.id.id0134) != null
                && ((ListView) screen.findViewById(R.id.id0134)).getAdapter() != null);
        ListView lines = screen.findViewById(R.id.id0134);
        View second = lines.getAdapter().getView(1, null, lines);
        // The second line starts with the byte whose value is its offset.
        String secondLine = ((TextView) second.findViewById(R.id.id0140)).getText().toString();
        String offset = ((TextView) second.findViewById(R.id.id0141)).getText().toString();
        assertTrue(offset.endsWith(secondLine.substring(0, 2).replaceFirst("^0", "")));
    }
}
