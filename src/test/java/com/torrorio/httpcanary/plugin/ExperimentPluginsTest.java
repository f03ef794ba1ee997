package com.torrorio.httpcanary.plugin;

import static com.torrorio.httpcanary.AppStartTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;

import com.github.valrelia.netbare.http.HttpMethod;
import com.github.valrelia.netbare.http.HttpProtocol;
import com.github.valrelia.netbare.http.HttpSession;
import com.github.valrelia.netbare.http.packet.HttpHeader;
import com.github.valrelia.netbare.http.packet.Http1HeadersPacket;
import com.github.valrelia.netbare.http.packet.Http1Packet;
import com.github.valrelia.netbare.http.packet.Http1BodyPacket;
import com.github.valrelia.netbare.http.packet.Http1RequestLinePacket;
import com.github.valrelia.netbare.http.packet.Http1StatusLinePacket;
import com.github.valrelia.netbare.http.HttpRequest;
import com.github.valrelia.netbare.http.HttpResponse;
import com.sun.net.httpserver.HttpServer;
import com.httpcanary.pro.R;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.AppStartTest;
import com.torrorio.httpcanary.capture.Capture;
import com.torrorio.httpcanary.db.Plugin;
import com.torrorio.httpcanary.ui.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The experiment plugins, each added from the bundled list through the plugins screen (the video downloader
 * and the MIME-type block act on live traffic in CaptureJobsTest); their hooks are driven as the HTTP pipeline hands packets on, and the VPN service's start and stop through Capture.
 */
@RunWith(RobolectricTestRunner.class)
public class ExperimentPluginsTest {

    private final File root = new File(com.torrorio.httpcanary.storage.StoragePaths.externalRoot);
    private final List<Http1Packet> sent = new ArrayList<>();

    @Before
    public void startWithStorage() {
        App app = AppStartTest.start();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        root.mkdirs();
    }

    /** Plugins outlive a test in PluginManager and Capture; each test's own are taken off again. */
    @After
    public void uninstall() {
        PluginManager manager = PluginManager.Holder.getInstance();
        for (Plugin plugin : manager.loadPlugins()) {
            manager.uninstallPlugin(plugin);
        }
    }

    /** Adds the bundled experiment of that name through the plugins screen's menu. */
    public static void addExperiment(Activity plugins, String name) {
        shadowOf(plugins).clickMenuItem(R.id.plugins_add);
        ListView offered = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < offered.getCount(); i++) {
            if (name.equals(offered.getItemAtPosition(i))) {
                offered.performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Adds it from home's drawer, as the user does, and gives its handler. */
    private static AbstractHttpPlugin install(String name) {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        addExperiment(AppStartTest.openFromDrawer(home, R.string.plugins), name);
        return (AbstractHttpPlugin) PluginManager.Holder.getInstance().getAttachedHandlers().get(0);
    }

    private static HttpSession session(String id, String responseType) {
        HttpSession session = new HttpSession();
        session.id = id;
        session.uid = 12345;
        session.host = "127.0.0.1";
        session.url = "http://127.0.0.1/" + id;
        session.method = HttpMethod.GET;
        session.reqProtocol = HttpProtocol.HTTP_1_1;
        session.resProtocol = HttpProtocol.HTTP_1_1;
        session.code = 200;
        session.reqHeaders = new ArrayList<>(List.of(new HttpHeader("Host", "127.0.0.1")));
        session.resHeaders = new ArrayList<>(List.of(new HttpHeader("Content-Type", responseType)));
        return session;
    }

    /** Hands a response's status line, header and body on to the plugin, then tells it the response ended. */
    private void respond(AbstractHttpPlugin plugin, HttpSession session, byte[] body) {
        HttpResponse response = new HttpResponse(session);
        plugin.onResponseStatusInject(response, new Http1StatusLinePacket(HttpProtocol.HTTP_1_1, 200, "OK"), (p, last) -> sent.add(p));
        plugin.onResponseHeaderInject(response, new Http1HeadersPacket(session.resHeaders), (p, last) -> sent.add(p));
        plugin.onResponseBodyInject(response, new Http1BodyPacket(body), (p, last) -> sent.add(p));
        plugin.onResponseFinished(response);
    }

    /** Every file under dir that is not among the files seen before. */
    public static List<File> filesSince(File dir, List<File> before) {
        List<File> found = new ArrayList<>();
        File[] children = dir.listFiles();
        for (File f : children == null ? new File[0] : children) {
            if (f.isDirectory()) {
                found.addAll(filesSince(f, before));
            } else if (!before.contains(f)) {
                found.add(f);
            }
        }
        return found;
    }

    @Test
    public void packetsAreUploadedToTheConfiguredServerWhenTheServiceStops() throws Exception {
        List<String> uploads = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] zip = exchange.getRequestBody().readAllBytes();
            uploads.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Token") + " "
                    + (char) zip[0] + (char) zip[1]);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            List<File> since = filesSince(root, List.of());
            AbstractHttpPlugin plugin = install("Packets upload");
            // On attach it writes a config template; the user points its server at this machine.
            await(() -> filesSince(root, since).size() == 1);
            Files.writeString(filesSince(root, since).get(0).toPath(), "{\"server\": \"http://127.0.0.1:"
                    + server.getAddress().getPort() + "/upload\", \"X-Token\": \"t1\"}");
            Capture.getInstance().onServiceStarted();
            HttpSession session = session("p1", "text/plain");
            plugin.onRequestLineInject(new HttpRequest(session), new Http1RequestLinePacket(HttpMethod.GET, HttpProtocol.HTTP_1_1, "/p1"),
                    (p, last) -> sent.add(p));
            assertEquals(1, sent.size());
            Capture.getInstance().onServiceStopped();
            await(() -> uploads.size() == 1);
            assertEquals("POST t1 PK", uploads.get(0));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theStatsOverviewWritesASpreadsheetWhenTheServiceStops() throws Exception {
        List<File> since = filesSince(root, List.of());
        AbstractHttpPlugin plugin = install("Stats overview");
        Capture.getInstance().onServiceStarted();
        HttpSession session = session("s1", "text/plain");
        plugin.onRequestHeaderInject(new HttpRequest(session), new Http1HeadersPacket(session.reqHeaders), (p, last) -> sent.add(p));
        respond(plugin, session, new byte[] {1});
        assertEquals(4, sent.size());
        Capture.getInstance().onServiceStopped();
        await(() -> filesSince(root, since).size() == 1 && filesSince(root, since).get(0).length() > 0);
    }
}
