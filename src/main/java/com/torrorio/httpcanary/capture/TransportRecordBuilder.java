package com.torrorio.httpcanary.capture;

import com.github.valrelia.netbare.interceptor.RequestChain;
import com.github.valrelia.netbare.interceptor.ResponseChain;
import com.github.valrelia.netbare.interceptor.ChainPacket;
import com.github.valrelia.netbare.interceptor.Interceptor;
import com.github.valrelia.netbare.interceptor.InterceptorFactory;
import com.github.valrelia.netbare.interceptor.ByteChunk;
import com.github.valrelia.netbare.interceptor.TransportRequestChain;
import com.github.valrelia.netbare.interceptor.TransportResponseChain;
import com.github.valrelia.netbare.interceptor.Request;
import com.github.valrelia.netbare.interceptor.Response;
import com.github.valrelia.netbare.ip.Protocol;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.db.TransportCaptureRecord;
import com.torrorio.httpcanary.relay.TrafficDumper;

import java.io.File;

/**
 * Builds the record of a connection that is not HTTP: its first chunk makes the record, whose
 * cache is the file TrafficDumper writes, and when the connection ends the record is saved and
 * Capture tells its listeners of it.
 */
public final class TransportRecordBuilder implements Interceptor {

    /** Where TrafficDumper writes the connection's traffic. */
    private final File dumpDir;
    private TransportCaptureRecord record;

    private TransportRecordBuilder(File dumpDir) {
        this.dumpDir = dumpDir;
    }

    public static InterceptorFactory create(File dumpDir) {
        return () -> new TransportRecordBuilder(dumpDir);
    }

    private synchronized void make(String id, Protocol protocol, int uid, String host, String ip, int port) {
        if (record == null) {
            record = new TransportCaptureRecord(id, protocol, false, Capture.getInstance().getAppPackage(uid),
                    host, ip, port, System.currentTimeMillis(),
                    TrafficDumper.file(dumpDir, protocol, host, id).getPath(), false);
        }
    }

    @Override
    public void intercept(RequestChain data, ChainPacket chunk) {
        TransportRequestChain chain = (TransportRequestChain) data;
        Request r = chain.request;
        make(r.getId(), r.getProtocol(), r.getUid(), r.getHost(), r.getIp(), r.getPort());
        chain.proceed((ByteChunk) chunk);
    }

    @Override
    public void intercept(ResponseChain data, ChainPacket chunk) {
        TransportResponseChain chain = (TransportResponseChain) data;
        Response r = chain.response;
        make(r.getId(), r.getProtocol(), r.getUid(), r.getHost(), r.getIp(), r.getPort());
        chain.proceed((ByteChunk) chunk);
    }

    @Override
    public void onRequestFinished(Request request) {
    }

    /** The connection has ended. */
    @Override
    public void onResponseFinished(Response response) {
        TransportCaptureRecord ended;
        synchronized (this) {
            ended = record;
        }
        if (ended != null) {
            App.getInstance().daoSession.getTransportCaptureRecordDao().insertOrReplace(ended);
            Capture.getInstance().onResponseCaptured(ended);
        }
    }
}
