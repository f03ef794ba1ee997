package com.torrorio.httpcanary.capture;

import com.github.valrelia.netbare.interceptor.RequestChain;
import com.github.valrelia.netbare.interceptor.ResponseChain;
import com.github.valrelia.netbare.interceptor.ChainPacket;
import com.github.valrelia.netbare.interceptor.Request;
import com.github.valrelia.netbare.interceptor.Response;
import com.github.valrelia.netbare.websocket.frame.WebSocketFrame;
import com.github.valrelia.netbare.websocket.WebSocketInterceptor;
import com.github.valrelia.netbare.websocket.WebSocketInterceptorFactory;
import com.github.valrelia.netbare.websocket.WebSocketRequestChain;
import com.github.valrelia.netbare.websocket.WebSocketResponseChain;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.db.WebSocketCaptureRecord;
import com.torrorio.httpcanary.wire.CacheDumpInterceptor;

import java.io.File;

/**
 * Builds the record of a WebSocket session: its first frame makes the record, under the id of
 * the HTTP exchange that upgraded to it, with that exchange's URL (ws or wss) and the file
 * CacheDumpInterceptor dumps the frames to; when the session ends the record is saved and Capture
 * tells its listeners of it.
 */
public final class WebSocketRecordBuilder implements WebSocketInterceptor {

    /** Where CacheDumpInterceptor dumps the frames. */
    private final File dumpDir;
    private WebSocketCaptureRecord record;

    private WebSocketRecordBuilder(File dumpDir) {
        this.dumpDir = dumpDir;
    }

    public static WebSocketInterceptorFactory create(File dumpDir) {
        return () -> new WebSocketRecordBuilder(dumpDir);
    }

    private synchronized void make(String id, int uid, String host, String ip, int port) {
        if (record == null) {
            HttpCaptureRecord upgrade = App.getInstance().daoSession.getHttpCaptureRecordDao().load(id);
            String url = upgrade == null || upgrade.getUrl() == null ? null : upgrade.getUrl().replaceFirst("^http", "ws");
            record = new WebSocketCaptureRecord(id, id, Capture.getInstance().getAppPackage(uid), host, url, ip, port,
                    System.currentTimeMillis(), CacheDumpInterceptor.file(dumpDir, host, id).getPath(), false);
        }
    }

    @Override
    public void intercept(RequestChain session, ChainPacket frame) {
        WebSocketRequestChain chain = (WebSocketRequestChain) session;
        Request r = chain.request;
        make(r.getId(), r.getUid(), r.getHost(), r.getIp(), r.getPort());
        chain.proceed((WebSocketFrame) frame);
    }

    @Override
    public void intercept(ResponseChain session, ChainPacket frame) {
        WebSocketResponseChain chain = (WebSocketResponseChain) session;
        Response r = chain.response;
        make(r.getId(), r.getUid(), r.getHost(), r.getIp(), r.getPort());
        chain.proceed((WebSocketFrame) frame);
    }

    @Override
    public void onRequestFinished(Request session) {
    }

    /** The session has ended. */
    @Override
    public void onResponseFinished(Response session) {
        WebSocketCaptureRecord ended;
        synchronized (this) {
            ended = record;
        }
        if (ended != null) {
            App.getInstance().daoSession.getWebSocketCaptureRecordDao().insertOrReplace(ended);
            Capture.getInstance().onResponseCaptured(ended);
        }
    }
}
