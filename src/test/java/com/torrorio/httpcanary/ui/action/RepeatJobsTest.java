package com.torrorio.httpcanary.ui.action;

import static com.torrorio.httpcanary.AppStartTest.await;
import static com.torrorio.httpcanary.HomeListTest.answer;
import static com.torrorio.httpcanary.HomeListTest.open;
import static com.torrorio.httpcanary.HomeListTest.recordAction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.github.valrelia.netbare.http.HttpMethod;
import com.github.valrelia.netbare.http.HttpProtocol;
import com.httpcanary.pro.R;
import com.sun.net.httpserver.HttpServer;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.AppStartTest;
import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.ext.AppInfoResolver;
import com.torrorio.httpcanary.ext.EngineClient;
import com.torrorio.httpcanary.ext.HttpEngineCallbackService;
import com.torrorio.httpcanary.capture.Capture;
import com.torrorio.httpcanary.ui.HomeActivity;
import com.torrorio.httpcanary.ui.editor.HttpEditorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The edit and repeat jobs, from the app's start and the captured record they act on. */
@RunWith(RobolectricTestRunner.class)
public class RepeatJobsTest {

    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<String> hosts = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private App app;

    @Before
    public void startAppAndServer() throws Exception {
        app = AppStartTest.start();
        // Android binds the app's own callback service (EngineClient's first use); Robolectric is told its binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HttpEngineCallbackService.class),
                Robolectric.setupService(HttpEngineCallbackService.class).onBind(null));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server = serve();
        EngineClient.getInstance();
        ShadowLooper.idleMainLooper();
    }

    /** A loopback server that notes each request it answers. */
    private HttpServer serve() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("X-Edit") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            hosts.add(exchange.getRequestHeaders().getFirst("Host"));
            byte[] body = "pong".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Home listing a GET the capture took from the server. */
    private HomeActivity homeWithCaptured() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HttpCaptureRecord record = new HttpCaptureRecord("s0", HttpCaptureRecord.STATUS_COMPLETE, "app", base() + "/old",
                "127.0.0.1", "127.0.0.1", server.getAddress().getPort(), 1000L, 5L, 200, "OK", false,
                new ArrayList<>(List.of(new HttpCaptureRecord.Entry("Host", "127.0.0.1"))), new ArrayList<>(),
                HttpMethod.GET, HttpProtocol.HTTP_1_1, HttpProtocol.HTTP_1_1, 0, 0, null, null);
        Capture.getInstance().onRequestCaptured(record);
        Capture.getInstance().onResponseCaptured(record);
        ShadowLooper.idleMainLooper();
        return home;
    }

    /** Opens the editor screen the tap started, types into its fields (id, text pairs), saves and hands its answer back. */
    private static void edit(Activity from, Object... fields) throws Exception {
        Activity screen = open(from);
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) screen.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        android.view.MenuItem save = shadowOf(screen).getOptionsMenu().findItem(R.id.id017f);
        assertTrue(save.isEnabled());
        screen.onOptionsItemSelected(save);
        answer(from, screen);
    }

    /** Waits (off the main thread's work) until home lists the given app's records, answered, up to the count. */
    private static List<HttpCaptureRecord> answered(HomeActivity home, String source, int count) throws InterruptedException {
        ListView list = home.findViewById(R.id.home_list);
        List<HttpCaptureRecord> done = new ArrayList<>();
        for (int i = 0; i < 100 && done.size() < count; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            done.clear();
            for (int position = 0; position < list.getAdapter().getCount(); position++) {
                HttpCaptureRecord r = (HttpCaptureRecord) list.getAdapter().getItem(position);
                if (source.equals(r.getApp()) && r.getCode() == 200) {
                    done.add(r);
                }
            }
        }
        return done;
    }

    @Test
    public void anEditedRequestIsSentFromItsRecordAndItsResponseCaptured() throws Exception {
        HomeActivity home = homeWithCaptured();
        recordAction(home, 0, R.string.home_edit_send);
        HttpEditorActivity editor = (HttpEditorActivity) open(home);
        // The URL names another server: the request goes there, with that server's Host.
        HttpServer other = serve();
        String otherBase = "http://127.0.0.1:" + other.getAddress().getPort();
        editor.findViewById(R.id.http_editor_url).performClick();
        edit(editor, R.id.id00b4, otherBase + "/new");
        editor.findViewById(R.id.http_editor_query).performClick();
        edit(editor, R.id.id00b0, "b", R.id.id00b3, "c");
        ViewGroup headers = editor.findViewById(R.id.id00a8);
        headers.getChildAt(headers.getChildCount() - 1).performClick();
        edit(editor, R.id.id00aa, "X-Edit", R.id.id00ab, "yes");
        editor.findViewById(R.id.id00b5).performClick();
        Activity methods = open(editor);
        ListView choices = methods.findViewById(R.id.id0175);
        assertEquals("POST", choices.getAdapter().getItem(1));
        shadowOf(choices).performItemClick(1);
        answer(editor, methods);
        editor.findViewById(R.id.id00a5).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        edit(editor, R.id.id00a7, "hello");
        await(() -> editor.findViewById(R.id.id00a6).getVisibility() == View.VISIBLE);

        shadowOf(editor).clickMenuItem(R.id.id0196);
        List<HttpCaptureRecord> composed = answered(home, AppInfoResolver.COMPOSE.getApp(), 1);
        other.stop(0);
        assertEquals(List.of("POST /new?b=c yes hello"), received);
        assertEquals(List.of("127.0.0.1:" + other.getAddress().getPort()), hosts);
        assertEquals(1, composed.size());
        assertEquals(otherBase + "/new?b=c", composed.get(0).getUrl());
    }

    @Test
    public void aRepeatAndAnAdvancedRepeatSendTheRecordTheChosenNumberOfTimes() throws Exception {
        HomeActivity home = homeWithCaptured();
        recordAction(home, 0, R.string.home_repeat);
        assertEquals(1, answered(home, AppInfoResolver.REPEAT.getApp(), 1).size());
        recordAction(home, 0, R.string.home_advanced_repeat);
        AdvancedRepeatActivity screen = (AdvancedRepeatActivity) open(home);
        ((EditText) screen.findViewById(R.id.id0215)).setText("3");
        ((EditText) screen.findViewById(R.id.id0213)).setText("100");
        ((EditText) screen.findViewById(R.id.id0214)).setText("0");
        shadowOf(screen).clickMenuItem(R.id.id0196);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        List<HttpCaptureRecord> repeated = answered(home, AppInfoResolver.REPEAT.getApp(), 4);
        assertEquals(4, repeated.size());
        repeated.sort(java.util.Comparator.comparingLong(HttpCaptureRecord::getTime));
        // Sent 0, 100 and 200 ms after the choice; the first may start late, the last not early.
        assertTrue(repeated.get(3).getTime() - repeated.get(1).getTime() >= 100);
        assertEquals(List.of("GET /old null ", "GET /old null ", "GET /old null ", "GET /old null "), received);
    }

    @Test
    public void aMalformedCurlCommandIsRefusedWithAnError() {
        com.torrorio.httpcanary.ui.tools.CURLActivity screen =
                Robolectric.buildActivity(com.torrorio.httpcanary.ui.tools.CURLActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.id0095)).setText("curl --no-such-option " + base());
        android.view.MenuItem confirm = shadowOf(screen).getOptionsMenu().findItem(R.id.id019c);
        assertTrue(confirm.isEnabled());
        screen.onOptionsItemSelected(confirm);
        ShadowLooper.idleMainLooper();
        android.app.Dialog error = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(List.of(), received);
    }
}
