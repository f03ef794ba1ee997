package com.torrorio.httpcanary;

import static com.torrorio.httpcanary.AppStartTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.valrelia.netbare.TunDevice;
import com.github.valrelia.netbare.http.HttpProtocol;
import com.github.valrelia.netbare.http2.Http2Constants;
import com.github.valrelia.netbare.ssl.JKS;
import com.github.valrelia.netbare.ip.Protocol;
import com.httpcanary.pro.R;
import com.sun.net.httpserver.HttpServer;
import com.torrorio.httpcanary.capture.Capture;
import com.torrorio.httpcanary.db.CaptureSession;
import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.db.HttpCaptureRecordDao;
import com.torrorio.httpcanary.db.HttpStaticInjector;
import com.torrorio.httpcanary.db.Plugin;
import com.torrorio.httpcanary.db.Regular;
import com.torrorio.httpcanary.db.TransportCaptureRecord;
import com.torrorio.httpcanary.db.TransportCaptureRecordDao;
import com.torrorio.httpcanary.db.WebSocketCaptureRecord;
import com.torrorio.httpcanary.ext.EngineClient;
import com.torrorio.httpcanary.ext.HttpEngineCallbackService;
import com.torrorio.httpcanary.model.NetException;
import com.torrorio.httpcanary.plugin.PluginManager;
import com.torrorio.httpcanary.plugin.ExperimentPluginsTest;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.ui.action.AdvancedRepeatActivity;
import com.torrorio.httpcanary.ui.action.RewriteKeyValue;
import com.torrorio.httpcanary.ui.HomeActivity;
import com.torrorio.httpcanary.ui.others.ExceptionDetailActivity;
import com.torrorio.httpcanary.ui.others.ExceptionListActivity;
import com.torrorio.httpcanary.ui.others.HistoriesActivity;
import com.torrorio.httpcanary.ui.settings.AddTargetAppActivity;
import com.torrorio.httpcanary.ui.tools.CURLActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.internal.http2.Header;
import okhttp3.internal.http2.Hpack;

import org.conscrypt.Conscrypt;

/**
 * The capture engine's jobs, each from Capture's start: the VPN service runs, an app on the device
 * talks to a loopback server through the TUN device, and the captured exchange is checked.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureJobsTest {

    private ServiceController<AppService> service;
    private ActivityController<HomeActivity> homeScreen;
    private HomeActivity home;

    @Before
    public void startCapture() {
        AppStartTest.start();
        Capture.getInstance().exceptions.clear();
        homeScreen = Robolectric.buildActivity(HomeActivity.class).setup();
        home = homeScreen.get();
        service = Robolectric.buildService(AppService.class, new Intent()).create().startCommand(0, 1);
    }

    @After
    public void stopCapture() {
        service.destroy();
        homeScreen.destroy();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    /** What a server says to the connection it accepted. */
    private interface Conversation {
        void talk(InputStream in, OutputStream out) throws IOException;
    }

    /** Reads up to the blank line that ends an HTTP head, and gives the head. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int matched = 0;
        while (matched < 4) {
            int b = in.read();
            head.append((char) b);
            matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
        }
        return head.toString();
    }

    /** A loopback server that answers one connection with the given bytes once it has read a request head. */
    private static int serve(String response) throws IOException {
        return serve(new ServerSocket(0, 1, InetAddress.getLoopbackAddress()), response);
    }

    private static int serve(ServerSocket server, String response) {
        return serve(server, (in, out) -> {
            readHead(in);
            out.write(response.getBytes(StandardCharsets.ISO_8859_1));
        });
    }

    private static int serve(ServerSocket server, Conversation conversation) {
        new Thread(() -> {
            try (ServerSocket s = server; Socket socket = s.accept()) {
                if (socket instanceof SSLSocket) {
                    // A TLS server picks h2 when the client offers it in ALPN (Conscrypt is the provider here).
                    Conscrypt.setApplicationProtocols((SSLSocket) socket, new String[]{"h2", "http/1.1"});
                }
                conversation.talk(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException ignored) {
            }
        }).start();
        return server.getLocalPort();
    }

    /** How many records Home lists, each row drawn as the screen draws it. */
    private int listed() {
        ShadowLooper.idleMainLooper();
        ListView list = home.findViewById(R.id.home_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.getAdapter().getView(i, null, list);
        }
        return list.getAdapter().getCount();
    }

    /** The record Home lists at the position, once the list has it with a response. */
    private HttpCaptureRecord answered(int position) throws InterruptedException {
        ListView list = home.findViewById(R.id.home_list);
        await(() -> listed() > position && ((HttpCaptureRecord) list.getAdapter().getItem(position)).getCode() != 0);
        return (HttpCaptureRecord) list.getAdapter().getItem(position);
    }

    /** Sends the request as an app on the device would, and reads the answer to its end. */
    private static String exchange(int port, String request) throws IOException {
        return exchange(TunDevice.current().connect("127.0.0.1", port), request);
    }

    private static String exchange(Socket socket, String request) throws IOException {
        try (Socket app = socket) {
            app.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            app.getInputStream().transferTo(answer);
            return answer.toString(StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    public void anHttpExchangeIsRecordedAndListed() throws IOException {
        int port = serve("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nhi");
        String answer = exchange(port, "GET /hello HTTP/1.1\r\nHost: localhost:" + port + "\r\n\r\n");
        assertEquals("hi", answer.substring(answer.length() - 2));

        List<HttpCaptureRecord> records = App.getInstance().daoSession.getHttpCaptureRecordDao().loadAll();
        assertEquals(1, records.size());
        HttpCaptureRecord record = records.get(0);
        assertEquals("http://localhost:" + port + "/hello", record.getUrl());
        assertEquals(HttpCaptureRecord.STATUS_COMPLETE, record.getStatus());
        assertEquals(200, record.getCode());
        // The record names the app whose connection it was.
        assertEquals(App.getInstance().getPackageName(), record.getApp());
        assertEquals(1, listed());
    }

    @Test
    public void aStoppedCaptureIsListedInHistoriesWithItsRecordCount() throws Exception {
        int port = serve("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
        long during = System.currentTimeMillis();
        exchange(port, "GET / HTTP/1.1\r\nHost: localhost\r\n\r\n");
        // The system ends the service that home's stop asked to stop.
        service.destroy();
        await(() -> App.getInstance().daoSession.getCaptureSessionDao().count() == 1);
        // The run's start and stop are the real times around it.
        CaptureSession run = App.getInstance().daoSession.getCaptureSessionDao().loadAll().get(0);
        assertTrue(during - 60_000 < run.getStartTime() && run.getStartTime() <= during
                && during <= run.getStopTime() && run.getStopTime() <= System.currentTimeMillis());
        ((ListView) home.findViewById(R.id.home_navigation)).performItemClick(null, 3, 3);
        Activity screen = HomeListTest.open(home);
        assertEquals(HistoriesActivity.class, screen.getClass());
        ListView histories = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        await(() -> histories.getAdapter().getCount() == 1);
        assertTrue(histories.getAdapter().getItem(0).toString().endsWith("(1)"));
    }

    @Test
    public void aCurlImportAndARepeatSentWhileCapturingAreListedWithTheirResponseCode() throws Exception {
        // Android binds the app's own callback service (EngineClient's first use); Robolectric is told its binder.
        shadowOf(App.getInstance()).setComponentNameAndServiceForBindService(new ComponentName(App.getInstance(),
                HttpEngineCallbackService.class), Robolectric.setupService(HttpEngineCallbackService.class).onBind(null));
        EngineClient.getInstance();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        server.start();
        try {
            CURLActivity curl = Robolectric.buildActivity(CURLActivity.class).setup().get();
            ((EditText) curl.findViewById(R.id.id0095)).setText("curl http://127.0.0.1:" + server.getAddress().getPort() + "/c");
            curl.onOptionsItemSelected(shadowOf(curl).getOptionsMenu().findItem(R.id.id019c));
            HttpCaptureRecord imported = answered(0);
            assertEquals(201, imported.getCode());
            // The listed record, repeated once.
            AdvancedRepeatActivity repeat = Robolectric.buildActivity(AdvancedRepeatActivity.class, new Intent()
                    .putExtra(AdvancedRepeatActivity.EXTRA_RECORD, (Parcelable) imported)).setup().get();
            ((EditText) repeat.findViewById(R.id.id0215)).setText("1");
            shadowOf(repeat).clickMenuItem(R.id.id0196);
            assertEquals(201, answered(1).getCode());
            assertEquals(imported.getUrl(), answered(1).getUrl());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aHostExcludedInTheDrawersTargetHostsPassesUncaptured() throws Exception {
        Activity hosts = AppStartTest.openFromDrawer(home, R.string.home_target_hosts);
        shadowOf(hosts).clickMenuItem(R.id.id017b);
        Activity add = HomeListTest.open(hosts);
        ((EditText) add.findViewById(R.id.id025f)).setText("127.0.0.1");
        add.onOptionsItemSelected(shadowOf(add).getOptionsMenu().findItem(R.id.id017f));
        HomeListTest.answer(hosts, add);
        // The host comes in included; its first choice excludes it, and leaving keeps the list.
        shadowOf((ListView) hosts.findViewById(R.id.id0175)).performItemClick(0);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        hosts.onBackPressed();
        try {
            int port = serve("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n");
            assertTrue(exchange(port, "GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").startsWith("HTTP/1.1 204"));
            assertEquals(0, App.getInstance().daoSession.getHttpCaptureRecordDao().count());
        } finally {
            Capture.getInstance().setExcludedApps(null);
        }
    }

    @Test
    public void whileATargetAppIsChosenOnlyItsConnectionsAreCaptured() throws Exception {
        // Another installed app, which asks for what this app asks for, is chosen on home before the capture starts.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.jobs.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.uid = 54321;
        other.requestedPermissions = home.getPackageManager().getPackageInfo(home.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(home.getPackageManager()).installPackage(other);
        service.destroy();
        home.findViewById(R.id.id0106).performLongClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        AddTargetAppActivity apps = Robolectric.buildActivity(AddTargetAppActivity.class, open).setup().get();
        ListView choices = apps.findViewById(R.id.id0175);
        await(() -> choices.getAdapter() != null && choices.getAdapter().getCount() == 1);
        // The app's risk mark tells its level.
        choices.getAdapter().getView(0, null, choices).findViewById(R.id.id0049).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        choices.performItemClick(null, 0, 0);
        shadowOf(home).receiveResult(open, shadowOf(apps).getResultCode(), shadowOf(apps).getResultIntent());
        service = Robolectric.buildService(AppService.class, new Intent()).create().startCommand(0, 1);
        try {
            // This app's exchange passes uncaptured; the target app's is captured under its name.
            int port = serve("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n");
            assertTrue(exchange(port, "GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").startsWith("HTTP/1.1 204"));
            assertEquals(0, App.getInstance().daoSession.getHttpCaptureRecordDao().count());
            port = serve("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n");
            exchange(TunDevice.current().connect(other.applicationInfo.uid, "127.0.0.1", port), "GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
            assertEquals(other.packageName, App.getInstance().daoSession.getHttpCaptureRecordDao().loadAll().get(0).getApp());

            // Stopped and cleared, home's long press lists the chosen app; a tap takes it off, and this app's
            // exchange is listed again.
            service.destroy();
            shadowOf(home).clickMenuItem(R.id.home_clear);
            home.findViewById(R.id.id0106).performLongClick();
            ListView chosen = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            assertEquals(List.of(other.packageName, home.getString(R.string.home_target_app_add)),
                    List.of(chosen.getAdapter().getItem(0), chosen.getAdapter().getItem(1)));
            shadowOf(chosen).performItemClick(0);
            service = Robolectric.buildService(AppService.class, new Intent()).create().startCommand(0, 1);
            exchange(serve("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n"), "GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
            assertEquals(1, listed());
        } finally {
            Capture.getInstance().targetApps = null;
        }
    }

    @Test
    public void rawTcpAndUdpBecomeTransportRecords() throws Exception {
        int port = serve("pong");
        assertEquals("pong", exchange(port, "ping\r\n\r\n"));
        List<TransportCaptureRecord> records = App.getInstance().daoSession.getTransportCaptureRecordDao().loadAll();
        assertEquals(1, records.size());
        assertEquals(port, records.get(0).getRemotePort());
        assertEquals(Protocol.TCP, records.get(0).getProtocol());
        assertEquals(1, listed());

        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             DatagramSocket app = TunDevice.current().connectUdp("127.0.0.1", server.getLocalPort())) {
            app.send(new DatagramPacket("ping".getBytes(StandardCharsets.ISO_8859_1), 4));
            DatagramPacket got = new DatagramPacket(new byte[8], 8);
            server.receive(got);
            server.send(new DatagramPacket("pong".getBytes(StandardCharsets.ISO_8859_1), 4, got.getSocketAddress()));
            app.receive(got);
            assertEquals("pong", new String(got.getData(), 0, got.getLength(), StandardCharsets.ISO_8859_1));
        }
        // The UDP session's record comes once the session has been idle.
        await(() -> App.getInstance().daoSession.getTransportCaptureRecordDao().count() >= 2);
        assertEquals(Protocol.UDP, App.getInstance().daoSession.getTransportCaptureRecordDao().queryBuilder()
                .where(TransportCaptureRecordDao.Properties.RemotePort.notEq(port)).unique().getProtocol());
    }

    @Test
    public void aRefusedConnectionIsListedAsAnExceptionAndShownInDetail() throws Exception {
        int port;
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = gone.getLocalPort();
        }
        try (Socket app = TunDevice.current().connect("127.0.0.1", port)) {
            assertEquals(-1, app.getInputStream().read());
        }
        ExceptionListActivity list = (ExceptionListActivity) AppStartTest.openFromDrawer(home, R.string.home_exceptions);
        ListView rows = list.findViewById(R.id.id0175);
        assertEquals(1, rows.getAdapter().getCount());
        // A long press offers its actions; the second copies the address.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ClipboardManager clipboard = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("127.0.0.1:" + port, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        rows.performItemClick(null, 0, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        ExceptionDetailActivity detail = Robolectric.buildActivity(ExceptionDetailActivity.class, open).setup().get();
        assertEquals("127.0.0.1:" + port, detail.getTitle().toString());
        assertTrue(((TextView) detail.findViewById(R.id.id00c3)).getText().length() > 0);
    }

    /** A TLS context that trusts the certificates the CA signs. */
    private static SSLContext trusting(X509Certificate ca) throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        store.setCertificateEntry("ca", ca);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }

    /** The loopback servers' CA, one for all the tests: the default trust store, once read, is kept between them. */
    private static JKS serverCa;

    /**
     * A loopback TLS server for localhost whose certificate comes from a CA of its own, which the
     * device's trust store holds.
     */
    private static ServerSocket trustedServer() throws Exception {
        if (serverCa == null) {
            serverCa = new JKS(App.getInstance(), "serverca", "secret".toCharArray(), "Server CA", "S", "S", "S", "S");
        }
        File deviceTrust = new File(App.getInstance().getCacheDir(), "device-trust.p12");
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("server-ca", serverCa.getCaCertificate());
        try (FileOutputStream out = new FileOutputStream(deviceTrust)) {
            store.store(out, "secret".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", deviceTrust.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        return serverCa.createServerContext("localhost").getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    /** The app's TLS connection through the TUN device to localhost:port, trusting the app's CA as a user who installed it. */
    private static SSLSocket appOverTls(int port) throws Exception {
        return (SSLSocket) trusting(App.getInstance().sslConfig.getCaCertificate()).getSocketFactory()
                .createSocket(TunDevice.current().connect("localhost", port), "localhost", port, true);
    }

    @Test
    public void anHttpsExchangeIsCapturedThroughTheAppsCa() throws Exception {
        int port = serve(trustedServer(), "HTTP/1.1 200 OK\r\nConnection: close\r\n\r\nsecret");
        assertTrue(exchange(appOverTls(port), "GET /s HTTP/1.1\r\nHost: localhost:" + port + "\r\n\r\n").endsWith("secret"));
        HttpCaptureRecord record = App.getInstance().daoSession.getHttpCaptureRecordDao().loadAll().get(0);
        assertEquals("https://localhost:" + port + "/s", record.getUrl());
        assertEquals(200, record.getCode());
    }

    /** An HTTP/2 frame. */
    private static byte[] frame(int type, int flags, int stream, byte[] payload) {
        return ByteBuffer.allocate(9 + payload.length).put((byte) (payload.length >>> 16)).put((byte) (payload.length >>> 8))
                .put((byte) payload.length).put((byte) type).put((byte) flags).putInt(stream).put(payload).array();
    }

    private static byte[] headerBlock(String... namesAndValues) throws IOException {
        List<Header> headers = new ArrayList<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            headers.add(new Header(namesAndValues[i], namesAndValues[i + 1]));
        }
        okio.Buffer block = new okio.Buffer();
        new Hpack.Writer(block).writeHeaders(headers);
        return block.readByteArray();
    }

    /** An HTTP/2 server: reads the preface, then frames up to the HEADERS frames that end the requests, then answers. */
    private static Conversation http2(int requests, byte[] response) {
        return (in, out) -> {
            in.readNBytes(Http2Constants.constantBytes.length);
            int ended = 0;
            while (ended < requests) {
                byte[] head = in.readNBytes(9);
                in.readNBytes((head[0] & 0xff) << 16 | (head[1] & 0xff) << 8 | (head[2] & 0xff));
                ended += head[3] == 1 && (head[4] & 1) != 0 ? 1 : 0;
            }
            out.write(response);
        };
    }

    @Test
    public void eachStreamOfAnHttp2ConnectionIsRecorded() throws IOException {
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        response.write(frame(1, 0x4, 1, headerBlock(":status", "200")));
        response.write(frame(1, 0x5, 3, headerBlock(":status", "404")));
        response.write(frame(0, 0x1, 1, "one".getBytes(StandardCharsets.ISO_8859_1)));
        int port = serve(new ServerSocket(0, 1, InetAddress.getLoopbackAddress()), http2(2, response.toByteArray()));
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(Http2Constants.constantBytes);
        request.write(frame(1, 0x5, 1, headerBlock(":method", "GET", ":path", "/one", ":scheme", "http", ":authority", "localhost")));
        request.write(frame(1, 0x5, 3, headerBlock(":method", "GET", ":path", "/two", ":scheme", "http", ":authority", "localhost")));
        assertTrue(exchange(port, request.toString(StandardCharsets.ISO_8859_1)).endsWith("one"));

        List<HttpCaptureRecord> records = App.getInstance().daoSession.getHttpCaptureRecordDao().queryBuilder()
                .orderAsc(HttpCaptureRecordDao.Properties.Url).list();
        assertEquals(2, records.size());
        assertEquals("http://localhost/one", records.get(0).getUrl());
        assertEquals(200, records.get(0).getCode());
        assertEquals(404, records.get(1).getCode());
        assertEquals(HttpProtocol.HTTP_2, records.get(1).getReqProtocol());
    }

    @Test
    public void anAppOfferingH2InAlpnIsCapturedAsHttp2OverTls() throws Exception {
        int port = serve(trustedServer(), http2(1, new okio.Buffer().write(frame(1, 0x4, 1, headerBlock(":status", "200")))
                .write(frame(0, 0x1, 1, "one".getBytes(StandardCharsets.ISO_8859_1))).readByteArray()));
        SSLSocket app = appOverTls(port);
        Conscrypt.setApplicationProtocols(app, new String[]{"h2", "http/1.1"});
        app.startHandshake();
        // The server's pick, through the TUN device's two handshakes.
        assertEquals("h2", Conscrypt.getApplicationProtocol(app));
        assertTrue(exchange(app, new okio.Buffer().write(Http2Constants.constantBytes).write(frame(1, 0x5, 1, headerBlock(":method", "GET",
                ":path", "/one", ":scheme", "https", ":authority", "localhost"))).readString(StandardCharsets.ISO_8859_1)).endsWith("one"));
        HttpCaptureRecord record = App.getInstance().daoSession.getHttpCaptureRecordDao().loadAll().get(0);
        assertEquals("https://localhost/one", record.getUrl());
        assertEquals(HttpProtocol.HTTP_2, record.getReqProtocol());
        assertEquals(200, record.getCode());
    }

    @Test
    public void aWebSocketSessionsFramesPassBothWaysAndItIsRecorded() throws Exception {
        byte[] ping = {(byte) 0x81, (byte) 0x84, 1, 2, 3, 4, 'p' ^ 1, 'i' ^ 2, 'n' ^ 3, 'g' ^ 4};
        CompletableFuture<byte[]> received = new CompletableFuture<>();
        int port = serve(new ServerSocket(0, 1, InetAddress.getLoopbackAddress()), (in, out) -> {
            readHead(in);
            out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n"
                    .getBytes(StandardCharsets.ISO_8859_1));
            received.complete(in.readNBytes(ping.length));
            out.write(new byte[]{(byte) 0x81, 4, 'p', 'o', 'n', 'g'});
        });
        try (Socket app = TunDevice.current().connect("127.0.0.1", port)) {
            app.getOutputStream().write(("GET /chat HTTP/1.1\r\nHost: localhost:" + port
                    + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            readHead(app.getInputStream());
            app.getOutputStream().write(ping);
            assertArrayEquals(new byte[]{(byte) 0x81, 4, 'p', 'o', 'n', 'g'}, app.getInputStream().readAllBytes());
        }
        assertArrayEquals(ping, received.get(5, TimeUnit.SECONDS));
        WebSocketCaptureRecord record = App.getInstance().daoSession.getWebSocketCaptureRecordDao().loadAll().get(0);
        assertEquals("ws://localhost:" + port + "/chat", record.getUrl());
        assertEquals(2, listed());
    }

    @Test
    public void aCompressedWebSocketTextFramePassesUnchanged() throws Exception {
        // "Hello" compressed by permessage-deflate, with RSV1 set (RFC 7692, 7.2.3.1).
        byte[] hello = {(byte) 0xc1, 7, (byte) 0xf2, 0x48, (byte) 0xcd, (byte) 0xc9, (byte) 0xc9, 0x07, 0x00};
        int port = serve(new ServerSocket(0, 1, InetAddress.getLoopbackAddress()), (in, out) -> {
            readHead(in);
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Extensions: permessage-deflate\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(hello);
        });
        try (Socket app = TunDevice.current().connect("127.0.0.1", port)) {
            app.getOutputStream().write(("GET /chat HTTP/1.1\r\nHost: localhost:" + port + "\r\nUpgrade: websocket\r\n"
                    + "Connection: Upgrade\r\nSec-WebSocket-Extensions: permessage-deflate\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            readHead(app.getInputStream());
            assertArrayEquals(hello, app.getInputStream().readAllBytes());
        }
    }

    @Test
    public void anAppThatDoesNotTrustTheCaFailsItsHandshakeAndTheFailureIsListed() throws Exception {
        int port = serve("");
        // The app trusts only the system's CAs.
        try (Socket app = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(TunDevice.current().connect("localhost", port), "localhost", port, true)) {
            assertThrows(SSLException.class, () -> app.getOutputStream().write(1));
        }
        // The engine hears of the failure from the app's alert, a moment after the app.
        await(() -> !Capture.getInstance().exceptions.isEmpty());
        NetException failure = Capture.getInstance().exceptions.get(0);
        assertEquals("localhost:" + port, failure.address);
        assertTrue(failure.exception instanceof SSLException);
    }

    /** Plugins outlive a test in PluginManager; the test's own are taken off again. */
    private static void uninstallPlugins() {
        PluginManager manager = PluginManager.Holder.getInstance();
        for (Plugin plugin : manager.loadPlugins()) {
            manager.uninstallPlugin(plugin);
        }
    }

    @Test
    public void aRewritePluginRewritesALiveExchangeAndTheRecordShowsIt() throws Exception {
        CompletableFuture<String> sent = new CompletableFuture<>();
        int port = serve(new ServerSocket(0, 1, InetAddress.getLoopbackAddress()), (in, out) -> {
            sent.complete(readHead(in) + new String(in.readNBytes(3), StandardCharsets.ISO_8859_1));
            out.write(("HTTP/1.1 200 OK\r\nX-Rule: server\r\nContent-Type: text/plain\r\nContent-Length: 2\r\n"
                    + "Connection: close\r\n\r\nhi")
                    .getBytes(StandardCharsets.ISO_8859_1));
        });
        // The rule and its plugin are stored and installed as the rewrite screen does.
        HttpStaticInjector rule = new HttpStaticInjector();
        rule.setName("Rule");
        rule.setSchema("http://localhost:" + port + "/");
        rule.setReqHeaders(List.of(new RewriteKeyValue("X-Rule", "req", RewriteKeyValue.TYPE_CUSTOM)));
        rule.setReqBodyRegulars(List.of(new Regular(null, "b", "a=1", "a=2", false)));
        rule.setStatusLine("201 Made");
        rule.setResHeaders(List.of(new RewriteKeyValue("X-Rule", "res", RewriteKeyValue.TYPE_CUSTOM)));
        App.getInstance().daoSession.getHttpStaticInjectorDao().insert(rule);
        PluginManager.Holder.getInstance().installPlugin(Plugin.createStaticInjectorPlugin("Rule", "rule"));
        try {
            // A body held back by the rule ends the wait with a timeout.
            Socket app = TunDevice.current().connect("127.0.0.1", port);
            app.setSoTimeout(10_000);
            String answer = exchange(app, "POST /r HTTP/1.1\r\nHost: localhost:" + port + "\r\nContent-Length: 3\r\n"
                    + "Content-Type: application/x-www-form-urlencoded\r\n\r\na=1");
            String request = sent.get(5, TimeUnit.SECONDS);
            assertTrue(request, request.contains("\r\nX-Rule: req\r\n") && request.endsWith("\r\n\r\na=2"));
            assertTrue(answer.startsWith("HTTP/1.1 201 Made\r\nX-Rule: res\r\n") && answer.endsWith("hi"));
            HttpCaptureRecord record = App.getInstance().daoSession.getHttpCaptureRecordDao().loadAll().get(0);
            assertEquals("req", record.getReqHeaders().get(3).value);
            assertEquals(201, record.getCode());
            assertEquals("res", record.getResHeaders().get(0).value);
            // The body starts where it did in the rewritten response the app got.
            assertEquals(answer.length() - 2, record.getResBodyOffset());
        } finally {
            uninstallPlugins();
        }
    }

    private static String get(String type, String body) throws IOException {
        int port = serve("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: 4\r\nConnection: close\r\n\r\n" + body);
        // As another app on the device: the MIME-type block never blocks this app's own traffic.
        return exchange(TunDevice.current().connect(App.getInstance().getApplicationInfo().uid + 1, "127.0.0.1", port),
                "GET / HTTP/1.1\r\nHost: localhost\r\n\r\n");
    }

    @Test
    public void twoExperimentsAddedFromHomeActOnLiveTrafficAndOneSwitchedOffLetsItPass() throws Exception {
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File root = new File(StoragePaths.externalRoot);
        List<File> before = ExperimentPluginsTest.filesSince(root, List.of());
        Activity plugins = AppStartTest.openFromDrawer(home, R.string.plugins);
        try {
            ExperimentPluginsTest.addExperiment(plugins, "MIME-type block");
            // It lays out its two (empty) pattern files; the user blocks images in them, and restarts the capture.
            await(() -> ExperimentPluginsTest.filesSince(root, before).size() == 2);
            for (File patterns : ExperimentPluginsTest.filesSince(root, before)) {
                Files.writeString(patterns.toPath(), "image/*\n");
                before.add(patterns);
            }
            ExperimentPluginsTest.addExperiment(plugins, "Video downloader");
            service.destroy();
            service = Robolectric.buildService(AppService.class, new Intent()).create().startCommand(0, 1);

            assertTrue(get("video/mp4", "moov").endsWith("\r\n\r\nmoov"));
            List<File> saved = ExperimentPluginsTest.filesSince(root, before);
            assertEquals(1, saved.size());
            assertEquals("moov", Files.readString(saved.get(0).toPath()));
            assertEquals("", get("image/png", "\u0089PNG"));
            assertTrue(get("text/plain", "text").endsWith("text"));

            // Switched off, the block lets the image pass untouched.
            ListView list = plugins.findViewById(android.R.id.list);
            list.performItemClick(null, 1, 1);
            assertTrue(get("image/png", "\u0089PNG").endsWith("\r\n\r\n\u0089PNG"));
        } finally {
            uninstallPlugins();
        }
    }
}
