/*
 * Sends a stored HTTP request again to its target server and runs the exchange through interceptor
 * pipelines that report progress to a bound record service. startSession tags the request with a
 * session id and an app uid, saves a status-0 record, keeps it in recordsBySession, and submits a
 * ConnectTask to a lazily built cached thread pool. A ConnectTask opens the socket, wraps it in
 * TLS when the URL prefix matches, settles the protocol, then runs a Http1Handler or Http2Handler
 * whose read and send tasks go back to the same pool. RecordUpdater and the failure paths move the
 * shared record to status 1 or 2 and report it whenever callbackService is non-null.
 */
package com.torrorio.httpcanary.ext;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.github.valrelia.netbare.http.packet.HttpHeader;
import com.github.valrelia.netbare.http.packet.Http1Packet;
import com.github.valrelia.netbare.http.HttpInterceptor;
import com.github.valrelia.netbare.http.HttpInterceptorFactory;
import com.github.valrelia.netbare.http.HttpMethod;
import com.github.valrelia.netbare.http.HttpProtocol;
import com.github.valrelia.netbare.http.HttpRequest;
import com.github.valrelia.netbare.http.HttpRequestChain;
import com.github.valrelia.netbare.http.HttpResponse;
import com.github.valrelia.netbare.http.HttpResponseChain;
import com.github.valrelia.netbare.http.Http1Pipeline;
import com.github.valrelia.netbare.http.Http1PipelineFactory;
import com.github.valrelia.netbare.ssl.TrustManagerProvider;
import com.github.valrelia.netbare.interceptor.ChainPacket;
import com.github.valrelia.netbare.interceptor.Request;
import com.github.valrelia.netbare.http2.Http2Pipeline;
import com.github.valrelia.netbare.http2.Http2PipelineFactory;
import com.github.valrelia.netbare.NetBareLog;
import com.github.valrelia.netbare.NetBareUtils;
import com.torrorio.common.util.IoUtils;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.IHttpRecordService;
import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class HttpCaptureHandler {
    private final Context appContext;
    /**
     * Set on the main thread by the service connection and cleared on disconnect, so it is null
     * until binding completes; callers test it before each report.
     */
    private IHttpRecordService callbackService;
    /**
     * Records in progress, keyed by session id; entries are added by startSession and removed on
     * failure or once the response is seen or finished.
     */
    private final Map<String, HttpCaptureRecord> recordsBySession;
    /**
     * Remote IPs that currently have a connect or TLS wrap under way; each one is added before
     * connecting and removed in the finally of the same run.
     */
    final Set<String> activeHosts;

    /**
     * Optional map from a request host to the name used when asking the key and trust providers
     * for managers; an unmapped host is looked up as itself.
     */
    Map<String, String> hostMappings;
    /**
     * Read once into a local at the start of each TLS wrap, so a change made during a handshake
     * does not affect that connection.
     */
    TrustManagerProvider trustManagerProvider;
    com.github.valrelia.netbare.ssl.KeyManagerProvider keyManagerProvider;

    // 在收到客户端请求后与目标服务器的连接
    abstract class ConnectTask implements Runnable {
        /**
         * Character table for this class's decodeString; each entry becomes a char by XOR with the
         * seed given for its range.
         */
        private static short[] encodedChars = {-23035, -23033, -23018, -23005, -23026, -23022, -23028, -22991, -23033,
                -23026, -23033, -23039, -23018, -23033, -23034, -22990, -23024, -23027, -23018, -23027, -23039, -23027,
                -23026};
        private final CapturedRequest request;
        private final String sessionId; // 建立的会话 ID

        /**
         * Returns end - start chars, where char i is encodedChars[start + i] ^ seed; for example
         * decodeString(0, 23, s) yields 23 chars, and end past the table throws
         * ArrayIndexOutOfBoundsException.
         */
        private static String decodeString(int start, int end, int seed) {
            char[] buffer = new char[end - start];
            for (int i = 0; i < end - start; i++) {
                buffer[i] = (char) (encodedChars[start + i] ^ seed);
            }
            return new String(buffer);
        }

        private ConnectTask(CapturedRequest request, String sessionId) {
            this.request = request;
            this.sessionId = sessionId;
        }

        @Override
        public void run() {
            // Both values come from the request, so the same address is used for the TCP connect
            // and later for the TLS socket and pipeline connection info.
            String remoteIp = request.resolveRemoteIp();
            int remotePort = request.getRemotePort();
            activeHosts.add(remoteIp);
            Socket socket = new Socket();
            try {
                // The timeout limits later reads on this socket, while connect here is given no
                // timeout argument.
                socket.setSoTimeout(request.timeoutMillis);
                socket.setKeepAlive(false);
                socket.connect(new InetSocketAddress(remoteIp, remotePort));
                // The connected socket is replaced by whatever the subclass returns, so all later
                // I/O and protocol probing use the wrapped socket.
                socket = wrapSocket(socket);
            } catch (Exception e) {
                // Any connect or wrap failure ends the session: the socket is closed, the record
                // leaves the map, and it is reported with status 2.
                Logger.logError(e);
                IoUtils.closeQuietly(socket);
                HttpCaptureRecord record = recordsBySession.remove(sessionId);
                if (record != null) {
                    record.setStatus(2);
                    if (callbackService != null) {
                        try {
                            // The copy is edited while the original list is iterated, which avoids
                            // a ConcurrentModificationException from removing during the loop.
                            List<HttpCaptureRecord.Entry> headers = new ArrayList<>(record.getReqHeaders());
                            for (HttpCaptureRecord.Entry h : record.getReqHeaders()) {
                                // Headers whose names equal either decoded string are dropped from
                                // the reported record before updateRecord.
                                if (HttpCaptureHandler.decodeString(19, 42, -1123).equals(h.name) ||
                                        HttpCaptureHandler.decodeString(42, 58, -2171).equals(h.name)) {
                                    headers.remove(h);
                                }
                            }
                            record.setReqHeaders(headers);
                            callbackService.updateRecord(record);
                        } catch (RemoteException ex) {
                            Logger.logError(ex);
                        }
                    }
                }
                // Returning here still runs the finally block, so the remote IP leaves activeHosts
                // on both paths.
                return;
            } finally {
                activeHosts.remove(remoteIp);
            }

            // With no requested protocol, a no-argument method found by a decoded name is invoked
            // on the socket; if lookup or invocation fails, the protocol stays null.
            if (request.reqProtocol == null) {
                try {
                    Method mtd = socket.getClass().getMethod(decodeString(0, 23, -22942));
                    mtd.setAccessible(true);
                    byte[] protocolBytes = (byte[]) mtd.invoke(socket);
                    if (protocolBytes != null) {
                        HttpProtocol parsed = HttpProtocol.parse(new String(protocolBytes, StandardCharsets.UTF_8));
                        // Only HTTP_1_1 and HTTP_2 are accepted from the probe; any other parsed
                        // value is ignored and the default below applies.
                        if (parsed == HttpProtocol.HTTP_1_1 ||
                                parsed == HttpProtocol.HTTP_2) {
                            request.reqProtocol = parsed;
                        }
                    }
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    // ignore
                }
            }
            // Default of HTTP_1_1, so reqProtocol is non-null from here on and the handler choice
            // below always has a value to test.
            if (request.reqProtocol == null) {
                request.reqProtocol = HttpProtocol.HTTP_1_1;
            }
            // The record is read without removal because the RecordUpdater built by the handler
            // later finds it through the same map.
            HttpCaptureRecord record = recordsBySession.get(sessionId);
            if (record != null) {
                record.setReqProtocol(request.reqProtocol);
            }

            HttpProtocol protocol = request.reqProtocol;
            ConnectionHandler handler;
            // HTTP_1_0 and HTTP_1_1 share the text-based handler, HTTP_2 uses the frame handler,
            // and anything else ends the session with status 2.
            if (protocol == HttpProtocol.HTTP_1_0 || protocol == HttpProtocol.HTTP_1_1) {
                handler = new Http1Handler(socket, request, sessionId);
            } else if (protocol == HttpProtocol.HTTP_2) {
                handler = new Http2Handler(socket, request, sessionId);
            } else {
                recordsBySession.remove(sessionId);
                if (record != null) {
                    record.setStatus(2);
                    if (callbackService != null) {
                        try {
                            List<HttpCaptureRecord.Entry> headers = new ArrayList<>(record.getReqHeaders());
                            for (HttpCaptureRecord.Entry h : record.getReqHeaders()) {
                                if (HttpCaptureHandler.decodeString(19, 42, -1123).equals(h.name) ||
                                        HttpCaptureHandler.decodeString(42, 58, -2171).equals(h.name)) {
                                    headers.remove(h);
                                }
                            }
                            record.setReqHeaders(headers);
                            callbackService.updateRecord(record);
                        } catch (RemoteException ex) {
                            Logger.logError(ex);
                        }
                    }
                }
                return;
            }
            // The read and send tasks run on separate pool threads at the same time; the
            // SynchronousQueue hands each one to its own thread instead of queuing it.
            executor.execute(handler.readTask());
            executor.execute(handler.sendTask());
        }

        /**
         * Called once per run with an already connected socket; a thrown exception sends the
         * session down the failure path above.
         */
        protected abstract Socket wrapSocket(Socket socket) throws IOException, KeyManagementException, NoSuchAlgorithmException;
    }

    /**
     * Used for URLs that do not start with the TLS prefix; the socket is returned unchanged.
     */
    private final class PlainConnectTask extends ConnectTask {
        PlainConnectTask(CapturedRequest request, String sessionId) {
            super(request, sessionId);
        }

        @Override
        protected Socket wrapSocket(Socket s) {
            return s;
        }
    }

    /**
     * Created on the first startSession call under a class lock; volatile so other threads see the
     * fully built pool after the null check.
     */
    private volatile ExecutorService executor;

    /**
     * Interceptor that copies header and timing data from the live exchange into one record and
     * reports it; a null record turns each method into a plain forward.
     */
    private final class RecordUpdater implements HttpInterceptor {
        private static short[] encodedChars = {-3357, -3420, -3400, -3400, -3396, -3437, -3394, -3415, -3395, -3437,
                -2596, -2662, -2671, -2677, -4291, -4230, -4250, -4250, -4254, -4275, -4256, -4233, -4255, -4275, -8943,
                -8873, -8868, -8890};
        private final HttpCaptureRecord record;

        private static String decodeString(int start, int end, int seed) {
            char[] buffer = new char[end - start];
            for (int i = 0; i < end - start; i++) {
                buffer[i] = (char) (encodedChars[start + i] ^ seed);
            }
            return new String(buffer);
        }

        private RecordUpdater(HttpCaptureRecord record) {
            this.record = record;
        }

        /**
         * The packet is forwarded first. Only Http1HeadersPacket packets then copy request headers, body
         * offset, file path and elapsed time into the record, and nothing is reported when record
         * or callbackService is null.
         */
        @Override
        public void intercept(com.github.valrelia.netbare.interceptor.RequestChain unit, ChainPacket packet) {
            // The casts assume the pipeline passes HTTP chain and packet types; the chain is
            // proceeded before the record is read so the request data is already set.
            HttpRequestChain chain = (HttpRequestChain) unit;
            Http1Packet httpPacket = (Http1Packet) packet;
            chain.proceed(httpPacket);
            if (record != null && callbackService != null &&
                    httpPacket instanceof com.github.valrelia.netbare.http.packet.Http1HeadersPacket) {
                HttpRequest request = chain.getRequest();
                record.setReqHeaders(HttpCaptureRecord.Entry.convert(request.session.reqHeaders));
                record.setReqBodyOffset(request.getBodyOffset());
                // The path is made from the host, a decoded separator, the request id and a
                // decoded suffix, under the external cache directory.
                File reqFile = new File(appContext.getExternalCacheDir(),
                        request.getHost() + decodeString(0, 10, -3380) + request.getId() + decodeString(10, 14, -2574));
                record.setReqFilePath(reqFile.getPath());
                // Elapsed time is measured from request.getTime() to the moment the request
                // headers pass, in milliseconds.
                record.setDuration(System.currentTimeMillis() - request.getTime());
                try {
                    callbackService.updateRecord(record);
                } catch (RemoteException ex) {
                    Logger.logError(ex);
                }
            }
        }

        @Override
        public void intercept(com.github.valrelia.netbare.interceptor.ResponseChain unit, ChainPacket packet) {
            HttpResponseChain chain = (HttpResponseChain) unit;
            Http1Packet httpPacket = (Http1Packet) packet;
            // Forwarding first means the response fields read below are filled in before they are
            // copied.
            chain.proceed(httpPacket);
            if (record != null && callbackService != null &&
                    httpPacket instanceof com.github.valrelia.netbare.http.packet.Http1HeadersPacket) {
                HttpResponse response = chain.getResponse();
                // Status 1 marks that response headers were seen; onResponseFinished leaves it as
                // is because it only overrides status 0.
                record.setStatus(1);
                record.setResProtocol(response.session.resProtocol);
                record.setCode(response.session.code);
                record.setMessage(response.session.reason);
                record.setResHeaders(HttpCaptureRecord.Entry.convert(response.session.resHeaders));
                record.setResBodyOffset(response.getBodyOffset());
                File resFile = new File(appContext.getExternalCacheDir(),
                        response.getHost() + decodeString(14, 24, -4334) + response.getId() + decodeString(24, 28, -8897));
                record.setResFilePath(resFile.getPath());
                record.setDuration(System.currentTimeMillis() - response.getTime());
                try {
                    callbackService.updateRecord(record);
                } catch (RemoteException ex) {
                    Logger.logError(ex);
                }
                // The record leaves the map once response headers are reported, but this updater
                // still holds it for the final report in onResponseFinished.
                recordsBySession.remove(record.getSessionId());
            }
        }

        /**
         * Called when the response stream ends; a record still at status 0 (no response headers
         * seen) becomes 2, then the record is reported and removed from the map.
         */
        @Override
        public void onResponseFinished(com.github.valrelia.netbare.interceptor.Response response) {
            if (record != null) {
                if (record.getStatus() == 0) {
                    record.setStatus(2);
                }
                if (callbackService != null) {
                    try {
                        callbackService.updateRecord(record);
                    } catch (RemoteException ex) {
                        Logger.logError(ex);
                    }
                }
                recordsBySession.remove(record.getSessionId());
            }
        }

        /**
         * Request completion needs no action here, since request data is captured when the request
         * headers pass.
         */
        @Override
        public void onRequestFinished(Request request) {
        }
    }

    /**
     * Starts binding to HttpEngineCallbackService; until onServiceConnected runs, callbackService
     * is null and reports are skipped while isCaptureEnabled returns false.
     */
    HttpCaptureHandler(Context context) {
        this.appContext = context;
        Intent intent = new Intent(context, HttpEngineCallbackService.class);
        // BIND_AUTO_CREATE creates the service if needed; the connection object is not kept, so
        // this handler holds no reference to it.
        context.bindService(intent, new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                callbackService = IHttpRecordService.HttpRecordStub.asInterface(service);
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                callbackService = null;
            }
        }, Context.BIND_AUTO_CREATE);
        // Both collections are plain HashSet and HashMap and are touched from pool threads as well
        // as the calling thread.
        activeHosts = new HashSet<>();
        recordsBySession = new HashMap<>();
    }

    /**
     * Thread factory for the pool; threads get a fixed decoded name and are non-daemon, so idle
     * workers keep the process alive until the 60-second keep-alive expires.
     */
    private static Thread createThread(Runnable r) {
        Thread thread = new Thread(r, decodeString(0, 19, -7321));
        thread.setDaemon(false);
        return thread;
    }

    /**
     * Builds the fallback trust managers for the TLS wrap; returns null when the key store cannot
     * be loaded or the factory does not give exactly one X509TrustManager.
     */
    final TrustManager[] createTrustManagers() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // While recording, trust comes from the key store in the cache directory; otherwise
            // init(null) makes the factory use the platform's default trust store.
            tmf.init(isCaptureEnabled()? loadKeyStore() : null);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            // Exactly one X509TrustManager is required. Anything else throws, and like load
            // failures it ends in null being returned after NetBareLog.error receives the exception.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new KeyManagementException(decodeString(110, 144, -2131)
                        + Arrays.toString(trustManagers));
            }
            return trustManagers;
        } catch (GeneralSecurityException | IOException e) {
            NetBareLog.error(e);
        }
        return null;
    }

    /**
     * Loads a key store of the type given by KeyStoreFormat from a decoded file name in the app
     * cache dir, unlocked by a decoded password; a missing file surfaces as an IOException.
     */
    private static KeyStore loadKeyStore() throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        new com.github.valrelia.netbare.ssl.KeyStoreFormat();
        KeyStore keyStore = KeyStore.getInstance(com.github.valrelia.netbare.ssl.KeyStoreFormat.getType());
        FileInputStream in = null;
        try {
            in = new FileInputStream(new File(App.getInstance().getCacheDir(), decodeString(144, 158, -5300)));
            keyStore.load(in, decodeString(158, 168, -9496).toCharArray());
        } finally {
            // The stream is closed even when load throws, and closeQuietly also accepts the null
            // left if the file could not be opened.
            NetBareUtils.closeQuietly(in);
        }
        return keyStore;
    }

    /**
     * Reads the field once into a local so a disconnect between the check and the call cannot
     * cause a NullPointerException; no service or a RemoteException counts as false.
     */
    final boolean isCaptureEnabled() {
        IHttpRecordService service = callbackService;
        if (service != null) {
            try {
                return service.isRecording();
            } catch (RemoteException ex) {
                // ignore
            }
        }
        return false;
    }

    /**
     * 建立与目标服务器的连接, 并将客户端请求转发至服务器.
     * @param request 客户端发出的请求
     * @param app 发出请求的应用
     */
    final void startSession(CapturedRequest request, String app) {
        // Double-checked creation: the unsynchronized check skips the lock once the pool exists,
        // and the second check stops two racing threads from both building one.
        if (executor == null) {
            synchronized (HttpCaptureHandler.class) {
                if (executor == null) {
                    // Zero core threads, no thread limit and a SynchronousQueue: each task goes to
                    // an idle worker or a new thread, and idle workers exit after 60 seconds.
                    executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L,
                            TimeUnit.SECONDS, new SynchronousQueue<>(), HttpCaptureHandler::createThread);
                }
            }
        }
        // A random UUID keys both the map entry and the record, so concurrent sessions for the
        // same URL stay apart.
        String sessionId = UUID.randomUUID().toString();
        // Both headers are added to the request itself before the record is built, so the record
        // and the outgoing request carry them; the second value is the uid AppInfoResolver finds
        // for the app.
        request.reqHeaders.add(new HttpCaptureRecord.Entry(decodeString(168, 191, -8774), sessionId));
        request.reqHeaders.add(new HttpCaptureRecord.Entry(decodeString(191, 207, -3010),
                String.valueOf(AppInfoResolver.findUidByApp(app))));

        // The record starts at status 0 and is saved before any connect, so the service sees the
        // session even if connecting fails at once.
        HttpCaptureRecord record = request.toCaptureRecord();
        record.setApp(app);
        record.setSessionId(sessionId);
        record.setStatus(0);
        // A failed save is ignored; the session still runs and later updates are sent for a record
        // the service may not have.
        IHttpRecordService service = callbackService;
        if (service != null) {
            try {
                service.saveRecord(record);
            } catch (RemoteException ex) {
                // ignore
            }
        }
        // Put only after the record is complete, since the connect task may look it up from
        // another thread right away.
        recordsBySession.put(sessionId, record);
        // The URL prefix decides TLS: a match gets an anonymous ConnectTask that wraps the socket,
        // and any other URL uses PlainConnectTask.
        if (request.url.startsWith(decodeString(207, 212, -2027))) {
            executor.execute(new ConnectTask(request, sessionId) {
                @Override
                protected Socket wrapSocket(Socket s) throws IOException, KeyManagementException, NoSuchAlgorithmException {
                    // The original host name goes to the socket by reflection, while mappedHost is
                    // used only when asking the key and trust providers.
                    String hostname = request.getHost();
                    String protocol = request.tlsProtocol;
                    String mappedHost = hostname;
                    Map<String, String> hostMap = hostMappings;
                    com.github.valrelia.netbare.ssl.KeyManagerProvider kmFactory = keyManagerProvider;
                    TrustManagerProvider tmFactory = trustManagerProvider;
                    if (hostMap != null && hostMap.containsKey(hostname)) {
                        mappedHost = hostMap.get(hostname);
                    }
                    // Key managers are used only with a key provider and either no recording or a
                    // trust provider answer for the non-client lookup; for example, recording with
                    // no trust provider gives km = null.
                    KeyManager[] km = kmFactory != null && (!isCaptureEnabled() ||
                            (tmFactory != null && tmFactory.getTrustManagers(mappedHost, false) != null)) ?
                            kmFactory.getKeyManagers(mappedHost, true) : null;
                    // If the provider is missing or returns null, the fallback from
                    // createTrustManagers is used, which may itself be null; SSLContext.init then
                    // falls back to its default trust managers.
                    TrustManager[] tm = tmFactory != null ? tmFactory.getTrustManagers(mappedHost, true) : null;
                    if (tm == null) {
                        tm = createTrustManagers();
                    }
                    // The context uses the TLS protocol name stored on the request, so each
                    // session can ask for a different version.
                    final SSLContext clientSslContext = SSLContext.getInstance(protocol);
                    clientSslContext.init(km, tm, null);
                    SSLSocketFactory factory = clientSslContext.getSocketFactory();
                    // The SSL socket is layered over the connected socket with autoClose true, so
                    // closing it also closes the TCP socket; the host argument is the IP string.
                    SSLSocket sslSocket = (SSLSocket)
                            factory.createSocket(s, request.resolveRemoteIp(), request.getRemotePort(), true);
                    // With no known protocol both HTTP_1_1 and HTTP_2 are offered, so the server's
                    // pick can be read back by the probe in run().
                    HttpProtocol[] protocols = request.reqProtocol == null ?
                            new HttpProtocol[]{HttpProtocol.HTTP_1_1, HttpProtocol.HTTP_2} :
                            new HttpProtocol[]{request.reqProtocol};
                    try {
                        // Setters found by decoded names are called reflectively with the host
                        // name and true; any failure is logged and the handshake goes on without
                        // them.
                        Method stringSetter = sslSocket.getClass()
                                .getMethod(HttpCaptureHandler.decodeString(58, 69, -9738), String.class);
                        stringSetter.setAccessible(true);
                        stringSetter.invoke(sslSocket, hostname);
                        Method flagSetter = sslSocket.getClass()
                                .getMethod(HttpCaptureHandler.decodeString(69, 89, -6881), boolean.class);
                        flagSetter.setAccessible(true);
                        flagSetter.invoke(sslSocket, true);
                        // HTTP/1.0 不参与协议列表
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // Each protocol is written as one length byte then its name bytes; a
                        // 6-char name gives byte 6 plus 6 bytes, and out.write(int) keeps only the
                        // low 8 bits of the length.
                        for (HttpProtocol proto : protocols) {
                            if (proto != HttpProtocol.HTTP_1_0) {
                                out.write(proto.toString().length());
                                out.write(proto.toString().getBytes(
                                        Charset.forName(HttpCaptureHandler.decodeString(89, 94, -7676))),
                                        0, proto.toString().length());
                            }
                        }
                        byte[] bytes = out.toByteArray();
                        // An empty list, possible when only HTTP_1_0 was requested, skips the
                        // third setter entirely.
                        if (bytes.length > 0) {
                            Method bytesSetter = sslSocket.getClass()
                                    .getMethod(HttpCaptureHandler.decodeString(94, 110, -7558), byte[].class);
                            bytesSetter.setAccessible(true);
                            bytesSetter.invoke(sslSocket, bytes);
                        }
                    } catch (Exception ex) {
                        Logger.logError(ex);
                    }
                    // The handshake completes before returning, so TLS errors reach the
                    // ConnectTask failure path and not the read or send tasks.
                    sslSocket.startHandshake();
                    return sslSocket;
                }
            });
        } else {
            executor.execute(new PlainConnectTask(request, sessionId));
        }
    }

    /**
     * Pairs one socket with one request; sendRequest writes the request while readLoop consumes
     * the response, and each runs as its own pool task.
     */
    private abstract class ConnectionHandler {
        private final Socket clientSocket;
        private final CapturedRequest request;
        private final String sessionId;

        private ConnectionHandler(Socket clientSocket, CapturedRequest request, String sessionId) {
            this.clientSocket = clientSocket;
            this.request = request;
            this.sessionId = sessionId;
        }

        /**
         * Runs as the send task; on an IOException the socket is closed, which also makes the read
         * task's blocked read fail and end.
         */
        private void sendRequest() {
            try {
                writeRequest(clientSocket.getOutputStream(), request);
            } catch (IOException ex) {
                Logger.logError(ex);
                IoUtils.closeQuietly(clientSocket);
                // Removal from the map means a later RecordUpdater report for this session cannot
                // be followed by a second failure report from here.
                HttpCaptureRecord record = recordsBySession.remove(sessionId);
                if (record != null) {
                    record.setStatus(2);
                    if (callbackService != null) {
                        try {
                            List<HttpCaptureRecord.Entry> headers = new ArrayList<>(record.getReqHeaders());
                            for (HttpCaptureRecord.Entry h : record.getReqHeaders()) {
                                if (HttpCaptureHandler.decodeString(19, 42, -1123).equals(h.name) ||
                                        HttpCaptureHandler.decodeString(42, 58, -2171).equals(h.name)) {
                                    headers.remove(h);
                                }
                            }
                            record.setReqHeaders(headers);
                            callbackService.updateRecord(record);
                        } catch (RemoteException ex1) {
                            Logger.logError(ex1);
                        }
                    }
                }
            }
        }

        /**
         * Runs as the read task until end of stream or an I/O error, including a read timeout or
         * the socket being closed by the send task; errors end the loop silently.
         */
        private void readLoop() {
            InputStream in = null;
            try {
                in = clientSocket.getInputStream();
                pumpInput(in);
            } catch (IOException e) {
            } finally {
                // Closing the socket in the finally ends the session for both tasks, even if the
                // send task is still writing.
                IoUtils.closeQuietly(clientSocket);
                IoUtils.closeQuietly(in);
            }
        }

        final Runnable readTask() {
            return this::readLoop;
        }

        final Runnable sendTask() {
            return this::sendRequest;
        }

        /**
         * Consumes the server's bytes; called once with the socket input stream and expected to
         * return at end of stream.
         */
        abstract void pumpInput(InputStream src) throws IOException;

        /**
         * Writes the whole request, headers and any body, to the socket output stream; an
         * IOException triggers the failure path in sendRequest.
         */
        abstract void writeRequest(OutputStream dst, CapturedRequest request) throws IOException;
    }

    /**
     * Character table for the outer decodeString, shared by the nested classes that call
     * HttpCaptureHandler.decodeString.
     */
    private static short[] encodedChars = {-7375, -7410, -7403, -7405, -7406, -7418, -7413, -7388, -7413, -7410, -7422,
            -7415, -7405, -7373, -7409, -7403, -7422, -7418, -7421, -1083, -1104, -1067, -1047, -1047, -1043, -1058,
            -1028, -1037, -1028, -1041, -1052, -1104, -1074, -1032, -1042, -1042, -1036, -1038, -1037, -1104, -1068,
            -1031, -2083, -2136, -2099, -2063, -2063, -2059, -2106, -2076, -2069, -2076, -2057, -2052, -2136, -2096,
            -2068, -2079, -9851, -9837, -9854, -9794, -9831, -9851, -9854, -9832, -9833, -9829, -9837, -6804, -6790,
            -6805, -6838, -6804, -6790, -6836, -6790, -6804, -6804, -6794, -6800, -6799, -6837, -6794, -6788, -6796,
            -6790, -6805, -6804, -7599, -7600, -7614, -7639, -7620, -7671, -7649, -7666, -7621, -7658, -7670, -7660,
            -7638, -7672, -7659, -7666, -7659, -7655, -7659, -7658, -7671, -2056, -2109, -2104, -2091, -2083, -2104,
            -2098, -2087, -2104, -2103, -2163, -2103, -2104, -2101, -2100, -2088, -2111, -2087, -2163, -2087, -2081,
            -2088, -2082, -2087, -2163, -2112, -2100, -2109, -2100, -2102, -2104, -2081, -2082, -2153, -5372, -5320,
            -5320, -5316, -5361, -5331, -5342, -5331, -5314, -5323, -5278, -5316, -5251, -5250, -9568, -9572, -9572,
            -9576, -9557, -9591, -9594, -9591, -9574, -9583, -8734, -8809, -8718, -8754, -8754, -8758, -8711, -8741,
            -8748, -8741, -8760, -8765, -8809, -8727, -8737, -8759, -8759, -8749, -8747, -8748, -8809, -8717, -8738,
            -2970, -3053, -2954, -2998, -2998, -2994, -2947, -2977, -2992, -2977, -2996, -3001, -3053, -2965, -2985,
            -2982, -1923, -1951, -1951, -1947, -1946};

    /**
     * Same XOR decoding as the nested versions but over the outer table; the range sizes used by
     * callers, such as 19 to 42, must stay within its length.
     */
    static String decodeString(int start, int end, int seed) {
        char[] buffer = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            buffer[i] = (char) (encodedChars[start + i] ^ seed);
        }
        return new String(buffer);
    }

    // HTTP/1.x 格式的请求接发
    private final class Http1Handler extends ConnectionHandler {
        /**
         * Character table for the separators and error text used by this handler's decodeString.
         */
        private static short[] encodedChars = {-6287, -6396, -3295, -3290, -8261, -8287, -1678, -1675, -7919, -7914,
                -4952, -4976, -4974, -4981, -4901, -4973, -4962, -4966, -4961, -4962, -4983, -4901, -4963, -4966, -4974,
                -4969, -4962, -4961, -4907};
        /**
         * Built per connection, so interceptor state is not shared between sessions.
         */
        private final Http1Pipeline pipeline;
        private final com.github.valrelia.netbare.io.ByteSink bufferSink;

        private static String decodeString(int start, int end, int seed) {
            char[] buffer = new char[end - start];
            for (int i = 0; i < end - start; i++) {
                buffer[i] = (char) (encodedChars[start + i] ^ seed);
            }
            return new String(buffer);
        }

        /**
         * Factories are registered in this order: header filter, FileRecorder writing under the
         * external cache dir, then RecordUpdater for this session.
         */
        private Http1Handler(Socket s, CapturedRequest request, String sessionId) {
            super(s, request, sessionId);
            List<HttpInterceptorFactory> interceptors = new ArrayList<>();
            interceptors.add(this::createHeaderFilter);
            interceptors.add(com.torrorio.httpcanary.proxy.interceptor.FileRecorder.factory(appContext.getExternalCacheDir()));
            // The lambda looks up the record only when the factory is called; if the session was
            // already removed, the updater gets null and only forwards packets.
            interceptors.add(() -> recordListener(sessionId));
            pipeline = new Http1PipelineFactory(interceptors, null)
                    .create(com.github.valrelia.netbare.net.ConnectionInfo.create(
                            com.github.valrelia.netbare.ip.Protocol.TCP, request.resolveRemoteIp(),
                            request.getRemotePort(), sessionId));
            // Response bytes that come out of the pipeline are dropped, so the interceptors see
            // the response but nothing is written anywhere from it.
            bufferSink = Http1Handler::discardBuffer;
        }

        /**
         * While recording, the input is drained and dropped without the pipeline; otherwise each
         * chunk is copied into an exact-size buffer and processed as response data.
         */
        @Override
        final void pumpInput(InputStream in) throws IOException {
            byte[] buffer = new byte[1024];
            if (isCaptureEnabled()) {
                while (true) {
                    int len = in.read(buffer, 0, buffer.length);
                    if (len < 0) {
                        break;
                    }
                }
            } else {
                while (true) {
                    int len = in.read(buffer, 0, buffer.length);
                    if (len < 0) {
                        break;
                    }
                    if (len == 0) {
                        continue;
                    }
                    // A new buffer per read is needed because the 1024-byte array is reused by the
                    // next read while the pipeline may still hold the previous chunk.
                    ByteBuffer bb = ByteBuffer.allocate(len);
                    bb.put(buffer, 0, len);
                    ((Buffer) bb).flip();
                    // The cast to Buffer before flip keeps the call linkable on runtimes where
                    // ByteBuffer has no flip override returning ByteBuffer.
                    pipeline.process((com.github.valrelia.netbare.interceptor.Response) null, bb, bufferSink);
                }
                // Finish callbacks run only after a clean end of stream; an IOException mid-loop
                // skips them, so RecordUpdater.onResponseFinished is not called then.
                pipeline.onRequestFinished(null);
                pipeline.onResponseFinished(null);
            }
        }

        private HttpInterceptor createHeaderFilter() {
            return new RequestHeaderFilter();
        }

        /**
         * Writes the request as HTTP/1.x text, raw while recording, otherwise through the pipeline
         * so interceptors can edit headers and record the body.
         */
        @Override
        final void writeRequest(OutputStream out, CapturedRequest request) throws IOException {
            boolean capturing = isCaptureEnabled();
            String reqFilePath = request.reqBodyPath;
            int reqBodyOffset = request.reqBodyOffset;
            StringBuilder sb = new StringBuilder();
            // The request line is method name, path and protocol joined by decoded separators;
            // getBytes() below uses the platform default charset.
            sb.append(request.method.name()).append(decodeString(0, 1, -6319))
                    .append(request.getRequestPath()).append(decodeString(1, 2, -6364))
                    .append(request.reqProtocol.toString()).append(decodeString(2, 4, -3284));
            // Every entry of reqHeaders is written, including the two added by startSession; the
            // pipeline path gives RequestHeaderFilter a chance to drop some.
            for (HttpHeader h : request.reqHeaders) {
                sb.append(h.name).append(decodeString(4, 6, -8319)).append(h.value).append(decodeString(6, 8, -1665));
            }
            sb.append(decodeString(8, 10, -7908));
            if (capturing) {
                out.write(sb.toString().getBytes());
                out.flush();
            } else {
                pipeline.process((Request) null,
                        ByteBuffer.wrap(sb.toString().getBytes()),
                        buffer -> writeHeaderBuffer(out, buffer));
            }
            // A body is sent only when HttpMethod.permitsRequestBody allows the method and a body file
            // exists. reqBodyOffset bytes are skipped first, and the skip must be exact.
            if (HttpMethod.permitsRequestBody(request.method) && reqFilePath != null) {
                FileInputStream in = new FileInputStream(reqFilePath);
                try {
                    // FileInputStream.skip may skip fewer bytes than asked, so any mismatch throws
                    // before a body with the wrong start is sent.
                    if (in.skip(reqBodyOffset) != reqBodyOffset) {
                        throw new IOException(decodeString(10, 29, -4869));
                    }
                    if (capturing) {
                        IoUtils.copy(in, out);
                    } else {
                        byte[] buffer = new byte[1024];
                        while (true) {
                            int len = in.read(buffer, 0, buffer.length);
                            if (len < 0) {
                                break;
                            }
                            if (len == 0) {
                                continue;
                            }
                            // Each read is wrapped without copying, which works because the bytes
                            // are written to the socket before the next read reuses the array.
                            pipeline.process((Request) null,
                                    ByteBuffer.wrap(buffer, 0, len),
                                    buffer1 -> writeBodyBuffer(out, buffer1));
                        }
                    }
                } finally {
                    IoUtils.closeQuietly(in);
                }
            }
        }

        /**
         * Writes the buffer's backing array from position for remaining bytes and flushes at once,
         * so each pipeline output reaches the socket before the next chunk.
         */
        private static void writeHeaderBuffer(OutputStream out, ByteBuffer buffer) throws IOException {
            out.write(buffer.array(), buffer.position(), buffer.remaining());
            out.flush();
        }

        private static void writeBodyBuffer(OutputStream out, ByteBuffer buffer) throws IOException {
            out.write(buffer.array(), buffer.position(), buffer.remaining());
            out.flush();
        }

        /**
         * Used as the response sink; the pipeline's output for response data needs no further
         * handling.
         */
        private static void discardBuffer(ByteBuffer buffer) {
            // Ignore.
        }

        /**
         * Called by the factory registered in the constructor; see the null-record case there.
         */
        private HttpInterceptor recordListener(String sessionId) {
            return new RecordUpdater(recordsBySession.get(sessionId));
        }
    }

    // HTTP/2 的 Frame 机制请求接发
    private final class Http2Handler extends ConnectionHandler {
        /**
         * Character table for the body-skip error text used by this handler's decodeString.
         */
        private static short[] encodedChars = {-341, -365, -367, -376, -296, -368, -355, -359, -356, -355, -374, -296,
                -354, -359, -367, -364, -355, -356, -298};
        private final Http2Pipeline framePipeline;
        private final com.github.valrelia.netbare.io.ByteSink bufferSink;
        /**
         * Encodes the request's headers into an HTTP/2 header block; one encoder per connection.
         */
        private final com.github.valrelia.netbare.http2.Http2RequestHeaders headerEncoder;

        private static String decodeString(int start, int end, int seed) {
            char[] buffer = new char[end - start];
            for (int i = 0; i < end - start; i++) {
                buffer[i] = (char) (encodedChars[start + i] ^ seed);
            }
            return new String(buffer);
        }

        /**
         * Same interceptor order as Http1Handler, but the pipeline is the HTTP/2 one, which takes
         * no second factory argument.
         */
        private Http2Handler(Socket s, CapturedRequest request, String sessionId) {
            super(s, request, sessionId);
            List<HttpInterceptorFactory> interceptors = new ArrayList<>();
            interceptors.add(this::createHeaderFilter);
            interceptors.add(com.torrorio.httpcanary.proxy.interceptor.FileRecorder.factory(appContext.getExternalCacheDir()));
            interceptors.add(() -> recordListener(sessionId));
            framePipeline = new Http2PipelineFactory(interceptors)
                    .create(com.github.valrelia.netbare.net.ConnectionInfo.create(
                            com.github.valrelia.netbare.ip.Protocol.TCP, request.resolveRemoteIp(),
                            request.getRemotePort(), sessionId));
            bufferSink = Http2Handler::discardBuffer;
            headerEncoder = new com.github.valrelia.netbare.http2.Http2RequestHeaders();
        }

        /**
         * Same drain-or-process rule as Http1Handler: while recording the bytes are discarded,
         * otherwise each chunk goes through the frame pipeline and the finish callbacks follow end
         * of stream.
         */
        @Override
        final void pumpInput(InputStream in) throws IOException {
            byte[] buffer = new byte[1024];
            if (isCaptureEnabled()) {
                while (true) {
                    int len = in.read(buffer, 0, buffer.length);
                    if (len < 0) {
                        break;
                    }
                }
            } else {
                while (true) {
                    int len = in.read(buffer, 0, buffer.length);
                    if (len < 0) {
                        break;
                    }
                    if (len == 0) {
                        continue;
                    }
                    ByteBuffer bb = ByteBuffer.allocate(len);
                    bb.put(buffer, 0, len);
                    ((Buffer) bb).flip();
                    framePipeline.process((com.github.valrelia.netbare.interceptor.Response) null, bb, bufferSink);
                }
                framePipeline.onRequestFinished(null);
                framePipeline.onResponseFinished(null);
            }
        }

        private HttpInterceptor createHeaderFilter() {
            return new RequestHeaderFilter();
        }

        /**
         * Builds the whole opening of an HTTP/2 connection in one buffer: the constant bytes, a
         * SETTINGS frame, a WINDOW_UPDATE, the HEADERS frame and a DATA frame header when there is
         * a body.
         */
        @Override
        final void writeRequest(OutputStream out, CapturedRequest request) throws IOException {
            boolean capturing = isCaptureEnabled();
            String reqFilePath = request.reqBodyPath;
            int reqBodyOffset = request.reqBodyOffset;
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            // The constant bytes come first, before any frame, so they lead the connection.
            frame.write(com.github.valrelia.netbare.http2.Http2Constants.constantBytes);
            // SETTINGS 帧: SETTINGS_INITIAL_WINDOW_SIZE = 0x01000000
            frame.write(buildFrameHeader(0, 6, (byte) 0x4, (byte) 0x0));
            // Payload 00 04 01 00 00 00: setting id 0x0004 with value 0x01000000, which is
            // 16777216.
            frame.write(0);
            frame.write(0x4);
            frame.write(0x1);
            frame.write(0x0);
            frame.write(0x0);
            frame.write(0x0);
            // 连接级 WINDOW_UPDATE 帧
            frame.write(buildFrameHeader(0, 4, (byte) 0x8, (byte) 0x0));
            // Payload 00 FF 00 01 is a window increment of 0x00FF0001, which is 16711681, sent on
            // stream 0.
            frame.write(0x0);
            frame.write(0xff);
            frame.write(0x0);
            frame.write(0x1);
            InputStream fileInput;
            // A body file is opened only when the method allows a body and a path exists;
            // otherwise fileInput stays null and the HEADERS frame ends the stream.
            fileInput = HttpMethod.permitsRequestBody(request.method) && reqFilePath != null ?
                    new FileInputStream(reqFilePath) : null;
            if (fileInput != null) {
                // An exact skip is required; a shorter skip throws and the send task reports the
                // session as failed.
                if (fileInput.skip(reqBodyOffset) != reqBodyOffset) {
                    throw new IOException(decodeString(0, 19, -264));
                }
            }
            try {
                byte[] headerBlock = headerEncoder.encodeRequest(request);
                // END_HEADERS, 无 body 时再加 END_STREAM
                int payloadFlag = fileInput == null ? 5 : 4;
                // Headers go on stream 3; with flags 5 for no body, the whole request is this one
                // frame.
                frame.write(buildFrameHeader(
                        3, headerBlock.length, (byte) 0x1, (byte) payloadFlag));
                frame.write(headerBlock);
                if (fileInput != null) {
                    // A single DATA frame with END_STREAM carries the body; its length is
                    // available() after the skip, and the body bytes follow after the headers are
                    // written.
                    frame.write(buildFrameHeader(
                            3, fileInput.available(), (byte) 0x0, (byte) 0x1));
                }
                // While recording, all frames are written raw; otherwise the frame bytes pass
                // through framePipeline and are written by writeHeadersBuffer.
                if (capturing) {
                    out.write(frame.toByteArray());
                    out.flush();
                } else {
                    framePipeline.process((Request) null,
                            ByteBuffer.wrap(frame.toByteArray()),
                            buffer -> writeHeadersBuffer(out, buffer));
                }

                // The body is copied raw while recording, or chunked through the pipeline,
                // mirroring the HTTP/1 handler.
                if (fileInput != null) {
                    if (capturing) {
                        IoUtils.copy(fileInput, out);
                    } else {
                        byte[] buffer = new byte[1024];
                        while (true) {
                            int len = fileInput.read(buffer, 0, buffer.length);
                            if (len < 0) {
                                break;
                            }
                            if (len == 0) {
                                continue;
                            }
                            framePipeline.process((Request) null,
                                    ByteBuffer.wrap(buffer, 0, len),
                                    buffer1 -> writeDataBuffer(out, buffer1));
                        }
                    }
                }
            } finally {
                IoUtils.closeQuietly(fileInput);
            }
        }

        private static void writeHeadersBuffer(OutputStream out, ByteBuffer buffer) throws IOException {
            out.write(buffer.array(), buffer.position(), buffer.remaining());
            out.flush();
        }

        private static void writeDataBuffer(OutputStream out, ByteBuffer buffer) throws IOException {
            out.write(buffer.array(), buffer.position(), buffer.remaining());
            out.flush();
        }

        /**
         * Returns the 9-byte frame header: 24-bit big-endian length, type, flags, then a 31-bit
         * stream id; for length 6, type 4, stream 0 it is 00 00 06 04 00 00 00 00 00.
         */
        private static byte[] buildFrameHeader(
                int streamId, int payloadLength, byte type, byte flags) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(9);

            //Length
            byteBuffer.put((byte) ((payloadLength >>> 16) & 0xFF));
            // Lengths above 0xFFFFFF lose their high bits here, since only three bytes are kept.
            byteBuffer.put((byte) ((payloadLength >>> 8) & 0xFF));
            byteBuffer.put((byte) (payloadLength & 0xFF));
            //Type
            byteBuffer.put((byte) (type & 0xFF));
            //Flags
            byteBuffer.put((byte) (flags & 0xFF));
            //R + Stream Identifier
            byteBuffer.putInt(streamId & 0x7fffffff);

            // The reserved top bit of the stream id is cleared by the mask before putInt, and
            // ByteBuffer's default big-endian order gives network byte order.
            return byteBuffer.array();
        }

        private static void discardBuffer(ByteBuffer buffer) {
            // Ignore.
        }

        private HttpInterceptor recordListener(String sessionId) {
            return new RecordUpdater(recordsBySession.get(sessionId));
        }
    }

    /**
     * First interceptor in both pipelines; it edits outgoing request headers and passes responses
     * through unchanged.
     */
    private final class RequestHeaderFilter implements HttpInterceptor {
        private static short[] encodedChars = {-4024, -4035, -4008, -3996, -3996, -4000, -4013, -3983, -3970, -3983,
                -3998, -3991, -4035, -4029, -3979, -3997, -3997, -3975, -3969, -3970, -4035, -4007, -3980, -8424, -8339,
                -8440, -8396, -8396, -8400, -8445, -8415, -8402, -8415, -8398, -8391, -8339, -8429, -8411, -8397, -8397,
                -8407, -8401, -8402, -8339, -8439, -8412, -8296, -8211, -8312, -8268, -8268, -8272, -8317, -8287, -8274,
                -8287, -8270, -8263, -8211, -8299, -8279, -8284, -5097, -5022, -5113, -5061, -5061, -5057, -5108, -5074,
                -5087, -5074, -5059, -5066, -5022, -5094, -5082, -5077};

        private static String decodeString(int start, int end, int seed) {
            char[] buffer = new char[end - start];
            for (int i = 0; i < end - start; i++) {
                buffer[i] = (char) (encodedChars[start + i] ^ seed);
            }
            return new String(buffer);
        }

        /**
         * Request packets are rebuilt through edit(), with a builder call for each of the two headers
         * found. The rebuilt packet goes on, and other packets pass through unchanged.
         */
        @Override
        public void intercept(com.github.valrelia.netbare.interceptor.RequestChain unit, ChainPacket packet) {
            HttpRequestChain chain = (HttpRequestChain) unit;
            Http1Packet httpPacket = (Http1Packet) packet;
            if (httpPacket instanceof com.github.valrelia.netbare.http.packet.Http1HeadersPacket) {
                com.github.valrelia.netbare.http.packet.Http1HeadersPacket requestPacket =
                        (com.github.valrelia.netbare.http.packet.Http1HeadersPacket) httpPacket;
                com.github.valrelia.netbare.http.packet.Http1HeadersPacket.Editor newBuilder =
                        requestPacket.edit();
                // Each header name is checked and removed using separately decoded strings; only a
                // header that is present leads to a remove call.
                if (requestPacket.getHeader(decodeString(0, 23, -4080)) != null) {
                    newBuilder.remove(decodeString(23, 46, -8384));
                }
                if (requestPacket.getHeader(decodeString(46, 62, -8256)) != null) {
                    newBuilder.remove(decodeString(62, 78, -5041));
                }
                // The edited packet replaces the original, so later interceptors and the socket
                // see the headers after removal.
                chain.proceed(newBuilder.packet);
            } else {
                chain.proceed(httpPacket);
            }
        }

        @Override
        public void intercept(com.github.valrelia.netbare.interceptor.ResponseChain unit, ChainPacket packet) {
            // Responses are only cast and forwarded; this filter never changes response data.
            HttpResponseChain chain = (HttpResponseChain) unit;
            chain.proceed((Http1Packet) packet);
        }

        /**
         * No per-exchange state is kept, so neither finish callback has work to do.
         */
        @Override
        public void onResponseFinished(com.github.valrelia.netbare.interceptor.Response response) {
            // ignore
        }

        @Override
        public void onRequestFinished(Request request) {
            // ignore
        }
    }
}
