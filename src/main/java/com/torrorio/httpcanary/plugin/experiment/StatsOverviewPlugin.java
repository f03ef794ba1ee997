/*
 * Records per-request timing and status for intercepted HTTP traffic and exports them as a
 * spreadsheet when the capture service stops. Request header injection creates one RequestStats
 * per request id. Response status, header, body and finish callbacks then fill in status code,
 * protocol, response time and first-byte time. Attaching registers the plugin as a service
 * listener. Service start clears the map, and service stop copies it, writes the file on a
 * TaskRunner task and clears the live map.
 */
package com.torrorio.httpcanary.plugin.experiment;

import com.github.valrelia.netbare.http.packet.Http1HeadersPacket;
import com.github.valrelia.netbare.http.packet.Http1Packet;
import com.github.valrelia.netbare.http.packet.Http1StatusLinePacket;
import com.github.valrelia.netbare.http.PacketSender;
import com.github.valrelia.netbare.http.HttpMethod;
import com.github.valrelia.netbare.http.HttpProtocol;
import com.github.valrelia.netbare.http.HttpRequest;
import com.github.valrelia.netbare.http.HttpResponse;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.capture.Capture;
import com.torrorio.httpcanary.capture.ServiceStateListener;
import com.torrorio.httpcanary.plugin.AbstractHttpPlugin;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.utils.Logger;
import com.torrorio.httpcanary.utils.TaskRunner;
import com.torrorio.common.util.DateUtils;
import com.httpcanary.pro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class StatsOverviewPlugin extends AbstractHttpPlugin implements ServiceStateListener {
    /**
     * Character table read only through decode; each char is XORed with a key given by the caller.
     */
    private static short[] sEncoded = {19697, 19623, 19635, 19628, 23340, 23339, 23358, 23339, 23340, 20216, 23391, 23391,
            23391, 23391, 23307, 23403, 23403, 23307, 23362, 23362, 23302, 23406, 23406, 23324, 23371, 23371, 23324,
            23381, 23381, 23304, 23413, 23413, 23413, 27840, 27036, 27036, 27036, 27036, 27080, 27048, 27048, 27080,
            27009, 27009, 27077, 27053, 27053, 27103, 27016, 27016, 27103, 27030, 27030, 27083, 27062, 27062, 27062,
            16414, 27008, 27008, 27008, 27008, 27092, 27060, 27060, 27092, 27037, 27037, 27097, 27057, 27057, 27075,
            27028, 27028, 27075, 27018, 27018, 27095, 27050, 27050, 27050, 27537, 27606, 27594, 27594, 27598, 27617,
            27596, 27611, 27599, 27617, 21030, 21088, 21099, 21105, 19586, 19653, 19673, 19673, 19677, 19698, 19679,
            19656, 19678, 19698, 23378, 23316, 23327, 23301, 22139, 16742, 30693, 30658, 30679, 30658, 30661, 30713,
            30656, 30675, 30660, 30656, 30687, 30675, 30657, -270, -271, -285, -321, -347, -1344, 7607, 7656, 7668,
            7661, 7679, 7665, 7670, 7659, 7607};

    /**
     * Keyed by request id; the LinkedHashMap keeps insertion order, so spreadsheet rows follow the
     * order in which requests were first seen.
     */
    private Map<String, RequestStats> mStatistics;

    // Decodes a string stored XOR-masked in sEncoded.
    private static String decode(final int start, final int end, final int key) {
        // Covers the range [start, end) of sEncoded, XORing each element with key and keeping the
        // low 16 bits.
        final char[] value = new char[end - start];
        for (int i = 0; i < end - start; ++i) {
            value[i] = (char)(sEncoded[start + i] ^ key);
        }
        return new String(value);
    }

    public StatsOverviewPlugin(final String s) {
        super(s);
        // The synchronized wrapper guards single calls; onServiceStopped copies it before handing
        // data to the export task.
        this.mStatistics = Collections.synchronizedMap(new LinkedHashMap<String, RequestStats>());
    }

    /**
     * Resolves a string resource through the application instance, used for the spreadsheet header
     * row.
     */
    private String getString(final int n) {
        return App.getInstance().getString(n);
    }

    @Override
    public String name() {
        // This decoded name also forms the last part of the export directory path.
        return decode(111, 124, 30646);
    }

    @Override
    public void onAttached() {
        // Registration makes onServiceStarted and onServiceStopped fire; onDetached removes it, so
        // no export runs after detaching.
        Capture.getInstance().addServiceListener(this);
    }

    @Override
    public void onDetached() {
        Capture.getInstance().removeServiceListener(this);
    }

    @Override
    protected void onRequestHeaderInject(final HttpRequest request, final Http1HeadersPacket header, final PacketSender chain) {
        // Only the first header packet for an id creates an entry; a repeat is logged and keeps
        // the original times.
        final RequestStats requestStats = this.mStatistics.get(request.getId());
        if (requestStats == null) {
            final RequestStats stats = new RequestStats();
            stats.requestId = request.getId();
            stats.url = request.getUrl();
            stats.method = request.session.method;
            stats.protocol = request.session.reqProtocol;
            stats.requestTime = request.getTime();
            stats.host = request.getHost();
            this.mStatistics.put(request.getId(), stats);
        }
        else {
            Logger.info(decode(124, 129, -379) + request.getId() + decode(129, 130, -1312) + request.getUrl());
        }
        super.onRequestHeaderInject(request, header, chain);
    }

    @Override
    protected void onResponseBodyInject(final HttpResponse response, final Http1Packet body, final PacketSender chain) {
        final RequestStats requestStats = this.mStatistics.get(response.getId());
        // Sets firstByteTime only while it is still zero, so the earlier header callback time is
        // kept.
        if (requestStats != null && requestStats.firstByteTime == 0L) {
            requestStats.firstByteTime = System.currentTimeMillis();
        }
        super.onResponseBodyInject(response, body, chain);
    }

    @Override
    public void onResponseFinished(final HttpResponse response) {
        final RequestStats requestStats = this.mStatistics.get(response.getId());
        if (requestStats != null) {
            // At finish, any time still zero is filled with now; for example, a response that
            // never had a status line gets equal response and first-byte times.
            if (requestStats.responseTime == 0L) {
                requestStats.responseTime = System.currentTimeMillis();
            }
            if (requestStats.firstByteTime == 0L) {
                requestStats.firstByteTime = System.currentTimeMillis();
            }
        }
        super.onResponseFinished(response);
    }

    @Override
    protected void onResponseHeaderInject(final HttpResponse response, final Http1HeadersPacket header, final PacketSender chain) {
        final RequestStats requestStats = this.mStatistics.get(response.getId());
        if (requestStats != null) {
            // Overwrites without checking, so header arrival is the first-byte time; the body
            // callback then sees a nonzero value and leaves it.
            requestStats.firstByteTime = System.currentTimeMillis();
        }
        super.onResponseHeaderInject(response, header, chain);
    }

    @Override
    protected void onResponseStatusInject(final HttpResponse response, final Http1StatusLinePacket status, final PacketSender chain) {
        final RequestStats requestStats = this.mStatistics.get(response.getId());
        if (requestStats != null) {
            // The response's protocol replaces the request protocol stored earlier, and the status
            // line time becomes responseTime.
            requestStats.statusCode = response.session.code;
            requestStats.protocol = response.session.resProtocol;
            requestStats.responseTime = System.currentTimeMillis();
        }
        super.onResponseStatusInject(response, status, chain);
    }

    @Override
    public void onServiceStarted() {
        // Clearing at start keeps each export limited to requests from one capture session.
        this.mStatistics.clear();
    }

    // Writes the collected statistics to a spreadsheet file, one row per request.
    @Override
    public void onServiceStopped() {
        // The path is built by string concatenation of externalRoot, a decoded segment and name(),
        // not by File(parent, child).
        final File file = new File(StoragePaths.externalRoot + decode(130, 139, 7576) + this.name());
        // If the directory neither exists nor can be created, nothing is exported and the live
        // stats are not cleared.
        if (file.exists() || file.mkdirs()) {
            // A copy of the map, so the background task reads a fixed set of entries while the
            // live map is cleared below.
            final Map<String, RequestStats> map = new LinkedHashMap<String, RequestStats>(this.mStatistics);
            // Read on the calling thread, before the task runs.
            final File externalCacheDir = App.getInstance().getExternalCacheDir();
            TaskRunner.execute(() -> {
                WritableWorkbook workbook = null;
                FileOutputStream outputStream = null;
                try {
                    // The file name is the current millis followed by a decoded suffix.
                    outputStream = new FileOutputStream(new File(file, System.currentTimeMillis() + decode(0, 4, 19679)));
                    workbook = Workbook.createWorkbook(outputStream, new WorkbookSettings());
                    // One sheet at index 0, named by a decoded string.
                    final WritableSheet sheet = workbook.createSheet(decode(4, 9, 23391), 0);
                    // Row 0 holds twelve header labels from string resources, one for each data
                    // column 0 to 11 below.
                    sheet.addCell(new Label(0, 0, this.getString(R.string.str029c)));
                    sheet.addCell(new Label(1, 0, this.getString(R.string.str029a)));
                    sheet.addCell(new Label(2, 0, this.getString(R.string.str0296)));
                    sheet.addCell(new Label(3, 0, this.getString(R.string.str0295)));
                    sheet.addCell(new Label(4, 0, this.getString(R.string.str0291)));
                    sheet.addCell(new Label(5, 0, this.getString(R.string.str029b)));
                    sheet.addCell(new Label(6, 0, this.getString(R.string.str0299)));
                    sheet.addCell(new Label(7, 0, this.getString(R.string.str0294)));
                    sheet.addCell(new Label(8, 0, this.getString(R.string.str0297)));
                    sheet.addCell(new Label(9, 0, this.getString(R.string.str0298)));
                    sheet.addCell(new Label(10, 0, this.getString(R.string.str0292)));
                    sheet.addCell(new Label(11, 0, this.getString(R.string.str0293)));
                    int row = 1;
                    for (final RequestStats requestStats : map.values()) {
                        // A missing first-byte time falls back to responseTime, which itself may
                        // be zero.
                        if (requestStats.firstByteTime == 0L) {
                            requestStats.firstByteTime = requestStats.responseTime;
                        }
                        sheet.addCell(new Label(0, row, requestStats.url));
                        sheet.addCell(new Label(1, row, requestStats.host));
                        sheet.addCell(new Label(2, row, requestStats.protocol.toString()));
                        sheet.addCell(new Label(3, row, requestStats.method.name()));
                        // A statusCode of 0 means no status line was seen, so a decoded
                        // placeholder is written.
                        sheet.addCell(new Label(4, row, (requestStats.statusCode != 0) ? String.valueOf(requestStats.statusCode) : decode(9, 10, 20183)));
                        sheet.addCell(new Label(5, row, DateUtils.formatMillis(decode(10, 33, 23334), requestStats.requestTime)));
                        sheet.addCell(new Label(6, row, (requestStats.responseTime == 0L) ? decode(33, 34, 27887) : DateUtils.formatMillis(decode(34, 57, 27109), requestStats.responseTime)));
                        sheet.addCell(new Label(7, row, (requestStats.firstByteTime == 0L) ? decode(57, 58, 16433) : DateUtils.formatMillis(decode(58, 81, 27129), requestStats.firstByteTime)));
                        // Columns 8 and 9 are the lengths of two files in the external cache dir
                        // named from host, a decoded infix and request id; File.length gives 0 for
                        // a missing file.
                        sheet.addCell(new Label(8, row, String.valueOf(new File(externalCacheDir, requestStats.host + decode(81, 91, 27582) + requestStats.requestId + decode(91, 95, 21000)).length())));
                        sheet.addCell(new Label(9, row, String.valueOf(new File(externalCacheDir, requestStats.host + decode(95, 105, 19629) + requestStats.requestId + decode(105, 109, 23420)).length())));
                        // Column 10 is responseTime minus requestTime; for example, a request at
                        // 1000 ms and status at 1250 ms gives "250". Column 11 does the same with
                        // firstByteTime.
                        sheet.addCell(new Label(10, row, (requestStats.responseTime == 0L) ? decode(109, 110, 22100) : String.valueOf(requestStats.responseTime - requestStats.requestTime)));
                        sheet.addCell(new Label(11, row, (requestStats.responseTime == 0L) ? decode(110, 111, 16713) : String.valueOf(requestStats.firstByteTime - requestStats.requestTime)));
                        ++row;
                    }
                    // Writes the workbook contents to the stream; both are closed in the finally
                    // block even if a cell fails.
                    workbook.write();
                }
                catch (IOException | WriteException ex) {
                    Logger.logError(ex);
                }
                finally {
                    // Each close has its own try, so a workbook close error is logged and the
                    // stream is still closed.
                    if (workbook != null) {
                        try {
                            workbook.close();
                        }
                        catch (IOException | WriteException ex) {
                            Logger.logError(ex);
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        }
                        catch (IOException ex) {
                            Logger.logError(ex);
                        }
                    }
                }
            });
            // The live map is cleared right after scheduling; the task works only from the copy.
            this.mStatistics.clear();
        }
    }

    @Override
    public void onServiceUnsupported() {
    }

    /**
     * Mutable per-request record; a zero time field or statusCode means that event has not been
     * seen yet.
     */
    private static final class RequestStats
    {
        int statusCode;
        String host;
        long firstByteTime;
        String url;
        HttpMethod method;
        long requestTime;
        long responseTime;
        String requestId;
        HttpProtocol protocol;
    }
}
