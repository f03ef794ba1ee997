package com.torrorio.httpcanary.capture;

import com.github.valrelia.netbare.ufc71.ufc70_2;
import com.github.valrelia.netbare.ufc71.ufc71_2;
import com.github.valrelia.netbare.ufc71.ufc7c;
import com.github.valrelia.netbare.ufc71.ufc7e;
import com.github.valrelia.netbare.ufc71.ufc7f;
import com.github.valrelia.netbare.ufc71.ufc81;
import com.github.valrelia.netbare.ufc71.ufc82;
import com.github.valrelia.netbare.ufc71.ufc83;
import com.github.valrelia.netbare.ufc71.ufc84;
import com.github.valrelia.netbare.ufc71.ufc85;
import com.github.valrelia.netbare.ufc74.ufc74;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.db.TransportCaptureRecord;
import com.torrorio.httpcanary.relay.TrafficDumper;

import java.io.File;

/**
 * Builds the record of a connection that is not HTTP: its first chunk makes the record, whose
 * cache is the file TrafficDumper writes, and when the connection ends the record is saved and
 * Capture tells its listeners of it.
 */
public final class TransportRecordBuilder implements ufc7e {

    /** Where TrafficDumper writes the connection's traffic. */
    private final File dumpDir;
    private TransportCaptureRecord record;

    private TransportRecordBuilder(File dumpDir) {
        this.dumpDir = dumpDir;
    }

    public static ufc7f create(File dumpDir) {
        return () -> new TransportRecordBuilder(dumpDir);
    }

    private synchronized void make(String id, ufc74 protocol, int uid, String host, String ip, int port) {
        if (record == null) {
            record = new TransportCaptureRecord(id, protocol, false, Capture.getInstance().getAppPackage(uid),
                    host, ip, port, System.currentTimeMillis(),
                    TrafficDumper.file(dumpDir, protocol, host, id).getPath(), false);
        }
    }

    @Override
    public void ﱰ(ufc70_2 data, ufc7c chunk) {
        ufc82 request = (ufc82) data;
        ufc84 r = request.ﱱ;
        make(r.ﱰ(), r.ﱶ(), r.ﱲ(), r.ﱳ(), r.ﱴ(), r.ﱵ());
        request.ﱱ((ufc81) chunk);
    }

    @Override
    public void ﱰ(ufc71_2 data, ufc7c chunk) {
        ufc83 response = (ufc83) data;
        ufc85 r = response.ﱱ;
        make(r.ﱰ(), r.ﱶ(), r.ﱲ(), r.ﱳ(), r.ﱴ(), r.ﱵ());
        response.ﱱ((ufc81) chunk);
    }

    @Override
    public void ﱰ(ufc84 request) {
    }

    /** The connection has ended. */
    @Override
    public void ﱰ(ufc85 response) {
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
