package com.torrorio.httpcanary.capture;

import com.github.valrelia.netbare.http.HttpSession;
import com.github.valrelia.netbare.http.packet.Http1HeadersPacket;
import com.github.valrelia.netbare.http.packet.Http1Packet;
import com.github.valrelia.netbare.http.HttpInterceptor;
import com.github.valrelia.netbare.http.HttpInterceptorFactory;
import com.github.valrelia.netbare.http.HttpRequest;
import com.github.valrelia.netbare.http.HttpRequestChain;
import com.github.valrelia.netbare.http.HttpResponse;
import com.github.valrelia.netbare.http.HttpResponseChain;
import com.github.valrelia.netbare.interceptor.ChainPacket;
import com.github.valrelia.netbare.interceptor.Request;
import com.github.valrelia.netbare.interceptor.Response;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.proxy.interceptor.FileRecorder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the record of an HTTP exchange the capture engine sees, as RecordUpdater does for a
 * repeated request: the request's header block makes the record (status 0), the response's
 * completes it (1), and a response that ends without one fails it (2). Each change is saved, and
 * Capture tells its listeners of the request and of the response.
 */
public final class HttpRecordBuilder implements HttpInterceptor {

    /** Where FileRecorder writes the exchange's bytes. */
    private final File dir;
    /** The record of each exchange (an HTTP/2 connection has one a stream), by its session. */
    private final Map<HttpSession, HttpCaptureRecord> records = new HashMap<>();

    private HttpRecordBuilder(File dir) {
        this.dir = dir;
    }

    public static HttpInterceptorFactory factory(File dir) {
        return () -> new HttpRecordBuilder(dir);
    }

    /**
     * The record is made before the request goes on, so that a quick response finds it.
     */
    @Override
    public void intercept(com.github.valrelia.netbare.interceptor.RequestChain unit, ChainPacket packet) {
        HttpRequestChain chain = (HttpRequestChain) unit;
        Http1Packet httpPacket = (Http1Packet) packet;
        if (httpPacket instanceof Http1HeadersPacket) {
            HttpRequest request = chain.getRequest();
            HttpCaptureRecord made = new HttpCaptureRecord();
            made.setSessionId(request.getId());
            made.setStatus(HttpCaptureRecord.STATUS_PROCESSING);
            made.setApp(Capture.getInstance().getAppPackage(request.getUid()));
            made.setUrl(request.getUrl());
            made.setHost(request.getHost());
            made.setRemoteIp(request.getIp());
            made.setRemotePort(request.getPort());
            made.setTime(request.getTime());
            made.setMethod(request.session.method);
            made.setReqProtocol(request.session.reqProtocol);
            made.setReqHeaders(HttpCaptureRecord.Entry.convert(request.session.reqHeaders));
            made.setReqBodyOffset(request.getBodyOffset());
            made.setReqFilePath(FileRecorder.requestFile(dir, request.getHost(), request.getId()).getPath());
            synchronized (this) {
                records.put(request.session, made);
                save(made);
            }
            Capture.getInstance().onRequestCaptured(made);
        }
        chain.proceed(httpPacket);
    }

    @Override
    public void intercept(com.github.valrelia.netbare.interceptor.ResponseChain unit, ChainPacket packet) {
        HttpResponseChain chain = (HttpResponseChain) unit;
        Http1Packet httpPacket = (Http1Packet) packet;
        chain.proceed(httpPacket);
        if (httpPacket instanceof Http1HeadersPacket) {
            HttpResponse response = chain.getResponse();
            HttpCaptureRecord updated;
            synchronized (this) {
                updated = records.get(response.session);
                if (updated == null) {
                    return;
                }
                updated.setStatus(HttpCaptureRecord.STATUS_COMPLETE);
                updated.setResProtocol(response.session.resProtocol);
                updated.setCode(response.session.code);
                updated.setMessage(response.session.reason);
                updated.setResHeaders(HttpCaptureRecord.Entry.convert(response.session.resHeaders));
                updated.setResBodyOffset(response.getBodyOffset());
                updated.setResFilePath(FileRecorder.responseFile(dir, response.getHost(), response.getId()).getPath());
                updated.setDuration(System.currentTimeMillis() - response.getTime());
                save(updated);
            }
            Capture.getInstance().onResponseCaptured(updated);
        }
    }

    @Override
    public void onRequestFinished(Request request) {
    }

    /**
     * The response has ended: its duration is the whole body's; a record still waiting for its
     * response has failed.
     */
    @Override
    public void onResponseFinished(Response response) {
        HttpCaptureRecord ended;
        boolean failed;
        synchronized (this) {
            ended = records.get(((HttpResponse) response).session);
            if (ended == null) {
                return;
            }
            failed = ended.getStatus() == HttpCaptureRecord.STATUS_PROCESSING;
            if (failed) {
                ended.setStatus(HttpCaptureRecord.STATUS_FAILED);
            }
            ended.setDuration(System.currentTimeMillis() - ended.getTime());
            save(ended);
        }
        if (failed) {
            Capture.getInstance().onResponseCaptured(ended);
        }
    }

    private static void save(HttpCaptureRecord record) {
        App.getInstance().daoSession.getHttpCaptureRecordDao().insertOrReplace(record);
    }
}
