package com.torrorio.httpcanary.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;

import com.github.valrelia.netbare.http.HttpMethod;
import com.github.valrelia.netbare.http.HttpProtocol;
import com.github.valrelia.netbare.http.packet.HttpHeader;
import com.httpcanary.pro.R;
import com.sun.net.httpserver.HttpServer;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.AppStartTest;
import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.ext.AppInfoResolver;
import com.torrorio.httpcanary.ext.CapturedRequest;
import com.torrorio.httpcanary.ext.EngineClient;
import com.torrorio.httpcanary.ext.HttpEngineCallbackService;
import com.torrorio.httpcanary.ui.editor.HttpEditorBodyActivity;
import com.torrorio.httpcanary.ui.editor.HttpEditorHeaderActivity;
import com.torrorio.httpcanary.ui.editor.HttpEditorQueryParameterActivity;
import com.torrorio.httpcanary.ui.editor.HttpEditorURLActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Issue 8's edit and repeat jobs, from the app's start and the captured record they act on. */
@RunWith(RobolectricTestRunner.class)
public class RepeatJobsTest {

    private final List<String> received = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private App app;

    @Before
    public void startAppAndServer() throws Exception {
        app = AppStartTest.start();
        // Android binds the app's own callback service (EngineClient's first use); Robolectric is told its binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HttpEngineCallbackService.class),
                Robolectric.setupService(HttpEngineCallbackService.class).onBind(null));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("X-Edit") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "pong".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        EngineClient.getInstance();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private HttpCaptureRecord captured() {
        HttpCaptureRecord record = new HttpCaptureRecord("s0", HttpCaptureRecord.STATUS_COMPLETE, "app", base() + "/old",
                "127.0.0.1", "127.0.0.1", server.getAddress().getPort(), 1000L, 5L, 200, "OK", false,
                new ArrayList<>(List.of(new HttpCaptureRecord.Entry("Host", "127.0.0.1"))), new ArrayList<>(),
                HttpMethod.GET, HttpProtocol.HTTP_1_1, HttpProtocol.HTTP_1_1, 0, 0, null, null);
        app.daoSession.getHttpCaptureRecordDao().insert(record);
        return record;
    }

    /** Opens an editor screen, types into its fields (id, text pairs) and saves; returns what it hands back. */
    private static Intent edit(Class<? extends Activity> screen, Intent in, Object... fields) {
        Activity activity = Robolectric.buildActivity(screen, in).setup().get();
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) activity.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        ShadowActivity shadow = shadowOf(activity);
        android.view.MenuItem save = shadow.getOptionsMenu().findItem(R.id.id017f);
        assertTrue(save.isEnabled());
        activity.onOptionsItemSelected(save);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent();
    }

    /** Waits (off the main thread's work) until the stored records of the given app reach the count with a response. */
    private List<HttpCaptureRecord> answered(String source, int count) throws InterruptedException {
        List<HttpCaptureRecord> done = new ArrayList<>();
        for (int i = 0; i < 100 && done.size() < count; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            done.clear();
            for (HttpCaptureRecord r : app.daoSession.getHttpCaptureRecordDao().loadAll()) {
                if (source.equals(r.getApp()) && r.getCode() == 200) {
                    done.add(r);
                }
            }
        }
        return done;
    }

    @Test
    public void anEditedRequestIsRepeatedAgainstTheServerAndItsResponseCaptured() throws Exception {
        CapturedRequest request = CapturedRequest.fromRecord(captured());
        request.url = edit(HttpEditorURLActivity.class, new Intent().putExtra(HttpEditorURLActivity.EXTRA_URL, request.url),
                R.id.id00b4, base() + "/new").getStringExtra(HttpEditorURLActivity.EXTRA_URL);
        Intent query = edit(HttpEditorQueryParameterActivity.class, new Intent(), R.id.id00b0, "b", R.id.id00b3, "c");
        request.url += "?" + query.getStringExtra(HttpEditorQueryParameterActivity.EXTRA_NAME) + "="
                + query.getStringExtra(HttpEditorQueryParameterActivity.EXTRA_VALUE);
        Intent header = edit(HttpEditorHeaderActivity.class, new Intent(), R.id.id00aa, "X-Edit", R.id.id00ab, "yes");
        request.reqHeaders.add(new HttpHeader(header.getStringExtra(HttpEditorHeaderActivity.EXTRA_NAME),
                header.getStringExtra(HttpEditorHeaderActivity.EXTRA_VALUE)));
        File body = new File(app.getCacheDir(), "body");
        Files.writeString(body.toPath(), edit(HttpEditorBodyActivity.class, new Intent(), R.id.id00a7, "hello")
                .getStringExtra(HttpEditorBodyActivity.EXTRA_BODY));
        request.reqHeaders.add(new HttpHeader("Content-Length", "5"));
        request.reqBodyPath = body.getPath();
        request.reqBodyOffset = 0;
        request.method = HttpMethod.POST;
        request.reqProtocol = HttpProtocol.HTTP_1_1;

        EngineClient.getInstance().sendDefault(request, AppInfoResolver.REPEAT);
        List<HttpCaptureRecord> repeated = answered(AppInfoResolver.REPEAT.getApp(), 1);
        assertEquals(List.of("POST /new?b=c yes hello"), received);
        assertEquals(1, repeated.size());
        assertEquals(base() + "/new?b=c", repeated.get(0).getUrl());
    }

    @Test
    public void anAdvancedRepeatSendsTheRecordTheChosenNumberOfTimes() throws Exception {
        Intent intent = new Intent().putExtra(AdvancedRepeatActivity.EXTRA_RECORD, (android.os.Parcelable) captured());
        AdvancedRepeatActivity screen = Robolectric.buildActivity(AdvancedRepeatActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.id0215)).setText("3");
        ((EditText) screen.findViewById(R.id.id0213)).setText("100");
        ((EditText) screen.findViewById(R.id.id0214)).setText("0");
        shadowOf(screen).clickMenuItem(R.id.id0196);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        List<HttpCaptureRecord> repeated = answered(AppInfoResolver.REPEAT.getApp(), 3);
        assertEquals(3, repeated.size());
        repeated.sort(java.util.Comparator.comparingLong(HttpCaptureRecord::getTime));
        // Sent 0, 100 and 200 ms after the choice; the first may start late, the last not early.
        assertTrue(repeated.get(2).getTime() - repeated.get(0).getTime() >= 100);
        assertEquals(List.of("GET /old null ", "GET /old null ", "GET /old null "), received);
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
