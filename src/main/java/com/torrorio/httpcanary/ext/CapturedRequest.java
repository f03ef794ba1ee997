/*
 * Holds one captured HTTP request so it can be passed between Android components as a Parcelable,
 * and converts it to and from a database capture record. The address helpers work out the remote
 * IP and port from the URL on first use and store the results back into the public fields.
 * toCaptureRecord either reuses an existing file with a known body offset or, when the offset is
 * 0, writes a new cache file holding a request line, a filtered header block and then the body.
 * The Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.torrorio.httpcanary.ext;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.github.valrelia.netbare.http.HttpMethod;
import com.github.valrelia.netbare.http.HttpProtocol;
import com.github.valrelia.netbare.http.packet.HttpHeader;
import com.github.valrelia.netbare.http.packet.Http1HeadersPacket;
import com.github.valrelia.netbare.http.packet.Http1RequestLinePacket;
import com.torrorio.common.util.CollectionUtils;
import com.torrorio.common.util.FileUtils;
import com.torrorio.common.util.IoUtils;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class CapturedRequest implements Parcelable {
    /**
     * XOR-masked characters; decode(start, end, key) turns the slice [start, end) into a string,
     * each slice with its own key.
     */
    private static short encodedChars[] = {
        3958,3950,3953,3924,3859,3852,3856,6025,6033,6030,6059,6124,6131,6127,-971,-983,-983,-979,-978,-921,-910,
        -910,-441,-421,-421,-417,-491,-512,-512,-10219,-10240,-10240,-9971,-2916,-2935,-2935,-10123,-5748,-5735,
        -5735,-3528,-3539,-3539,-9488,-6225,-1839,-4409,-4386,-4413,-4452,-5763,-5829,-5840,-5846,-5836,-5823,
        -5852,-5864,-5864,-5860,-5841,-5875,-5886,-5875,-5858,-5867,-5823,-5831,-5883,-5880,-2676,-2567,-2660,
        -2656,-2656,-2652,-2665,-2635,-2630,-2635,-2650,-2643,-2567,-2681,-2639,-2649,-2649,-2627,-2629,-2630,
        -2567,-2659,-2640
    };

    /**
     * Decoded once, when the class loads, from entries 0 to 6.
     */
    private static final String LABEL = decode(0, 7, 3874);

    /**
     * Carried through the parcel, but fromRecord does not set it, so a request rebuilt from a
     * record starts with this default.
     */
    public int timeoutMillis = 10000;

    public HttpProtocol reqProtocol;
    public HttpMethod method;
    public String url;

    /**
     * Empty or null means not yet known; resolveRemoteIp fills it.
     */
    public String remoteIp;
    /**
     * Zero or less means not yet known; getRemotePort fills it.
     */
    public int remotePort;

    public List<HttpHeader> reqHeaders;

    /**
     * When reqBodyOffset is 0 this file is treated as the raw body to copy; otherwise the body
     * starts reqBodyOffset bytes into it.
     */
    public String reqBodyPath;
    public int reqBodyOffset;

    /**
     * Default decoded from entries 7 to 13; only the parcel carries it.
     */
    public String tlsProtocol = decode(7, 14, 6109);

    public CapturedRequest() {
    }

    /**
     * Falls back to remoteIp when url cannot be parsed, so the result may be null.
     */
    public String getHost() {
        try {
            return new URL(url).getHost();
        } catch (MalformedURLException e) {
            return remoteIp;
        }
    }

    /**
     * A non-empty cached value wins; otherwise getAllByName may block on a DNS lookup. Only the
     * first IPv4 address is kept. If the lookup returns only IPv6 addresses, null is stored, and
     * the next call repeats the lookup.
     */
    public String resolveRemoteIp() {
        if (!TextUtils.isEmpty(remoteIp)) {
            return remoteIp;
        }
        String host = getHost();
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        InetAddress[] addresses;
        try {
            addresses = InetAddress.getAllByName(host);
        } catch (UnknownHostException e) {
            return null;
        }
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        String ip = null;
        for (InetAddress address : addresses) {
            if (address instanceof Inet4Address) {
                ip = address.getHostAddress();
                break;
            }
        }
        // Caches the result, so later calls and toCaptureRecord reuse it.
        remoteIp = ip;
        return remoteIp;
    }

    /**
     * An explicit port in the URL wins, for example 8080 for a URL written with ":8080".
     * URL.getPort returns -1 when no port is given, and then the scheme prefix picks 443 or 80. If
     * neither prefix matches, -1 is stored; because the check is "> 0", the next call computes it
     * again.
     */
    public int getRemotePort() {
        if (remotePort > 0) {
            return remotePort;
        }
        int port = -1;
        try {
            port = new URL(url).getPort();
        } catch (MalformedURLException e) {
            // ignore
        }
        if (port <= 0) {
            if (url.startsWith(decode(14, 22, -931))) {
                port = 443;
            } else if (url.startsWith(decode(22, 29, -465))) {
                port = 80;
            }
        }
        remotePort = port;
        return remotePort;
    }

    /**
     * Strips scheme, separator, host, separator and port from the front of url. When that prefix
     * does not match, for example when getRemotePort gave -1, it strips scheme, separator and host
     * instead. An empty remainder is replaced by a decoded default, and a decoded leading
     * character is added when the path lacks it.
     */
    public String getRequestPath() {
        String scheme = Uri.parse(url).getScheme();
        String host = getHost();
        int port = getRemotePort();
        String start = scheme + decode(29, 32, -10193) + host + decode(32, 33, -9929) + port;
        String path = null;
        if (url.startsWith(start)) {
            path = url.substring(start.length());
        } else {
            String hostStart = scheme + decode(37, 40, -5706) + host;
            if (url.startsWith(hostStart)) {
                path = url.substring(hostStart.length());
            }
        }
        if (TextUtils.isEmpty(path)) {
            path = decode(43, 44, -9505);
        }
        if (!path.startsWith(decode(44, 45, -6272))) {
            path = decode(45, 46, -1794) + path;
        }
        return path;
    }

    /**
     * Each call makes a new session id and timestamp, and may trigger the DNS lookup in
     * resolveRemoteIp.
     */
    HttpCaptureRecord toCaptureRecord() {
        HttpCaptureRecord record = new HttpCaptureRecord();
        record.setSessionId(UUID.randomUUID().toString());
        record.setTime(System.currentTimeMillis());
        record.setRemoteIp(resolveRemoteIp());
        record.setRemotePort(getRemotePort());
        record.setReqProtocol(reqProtocol);
        record.setMethod(method);
        record.setUrl(url);
        record.setHost(getHost());
        // Offset 0 means no framed file exists yet, so one is built: request line, headers, then
        // body.
        if (reqBodyOffset == 0) {
            File file = new File(App.getInstance().getExternalCacheDir(), decode(46, 50, -4429)
                    + System.currentTimeMillis() + decode(50, 54, -5805));
            // A null protocol is written as HTTP/1.1 in the request line but stays null on the
            // record.
            Http1RequestLinePacket line = new Http1RequestLinePacket(method, reqProtocol == null ? HttpProtocol.HTTP_1_1 : reqProtocol, getRequestPath());
            FileUtils.writeBytes(file.getPath(), line.buffer().array(), false);
            // The header list is copied before two headers, named by decoded strings, are removed
            // from the packet. reqHeaders keeps them, so the record's header entries set below
            // still include both.
            Http1HeadersPacket headerBlock = new Http1HeadersPacket(new ArrayList<>(reqHeaders))
                    .edit().remove(decode(54, 70, -5780)).remove(decode(70, 93, -2604)).packet;
            FileUtils.writeBytes(file.getPath(), headerBlock.buffer().array(), true);
            // Read after the request line and headers are written but before the body is added, so
            // this length is where the body begins.
            record.setReqBodyOffset((int) file.length());
            // A copy failure is only logged; the record then points at a file with the request
            // line and headers but no body.
            if (reqBodyPath != null) {
                FileInputStream input = null;
                FileOutputStream output = null;
                try {
                    input = new FileInputStream(reqBodyPath);
                    // Opened in append mode so the body lands after the header block.
                    output = new FileOutputStream(file, true);
                    IoUtils.copy(input, output);
                } catch (IOException e) {
                    Logger.logError(e);
                } finally {
                    IoUtils.closeQuietly(input);
                    IoUtils.closeQuietly(output);
                }
            }
            record.setReqFilePath(file.getPath());
        } else {
            // The existing file already has the layout this offset describes, so it is reused
            // without copying.
            record.setReqFilePath(reqBodyPath);
            record.setReqBodyOffset(reqBodyOffset);
        }
        record.setReqHeaders(HttpCaptureRecord.Entry.convert(reqHeaders));
        // A captured request has no response yet, so response headers start as an empty list.
        record.setResHeaders(new ArrayList<>());
        return record;
    }

    /**
     * Headers are always a non-null list, even when the record has none; timeoutMillis and
     * tlsProtocol keep their defaults.
     */
    public static CapturedRequest fromRecord(HttpCaptureRecord record) {
        CapturedRequest request = new CapturedRequest();
        request.reqProtocol = record.getReqProtocol();
        request.method = record.getMethod();
        request.url = record.getUrl();
        request.remoteIp = record.getRemoteIp();
        request.remotePort = record.getRemotePort();
        request.reqHeaders = new ArrayList<>();
        if (!CollectionUtils.isEmpty(record.getReqHeaders())) {
            for (HttpCaptureRecord.Entry entry : record.getReqHeaders()) {
                request.reqHeaders.add(new HttpHeader(entry.name, entry.value));
            }
        }
        request.reqBodyPath = record.getReqFilePath();
        request.reqBodyOffset = record.getReqBodyOffset();
        return request;
    }

    /**
     * Enums travel as ordinals, with -1 for null, so both sides must declare HttpProtocol and
     * HttpMethod constants in the same order.
     */
    private CapturedRequest(Parcel in) {
        int ordinal;
        ordinal = in.readInt();
        reqProtocol = ordinal == -1 ? null : HttpProtocol.values()[ordinal];
        ordinal = in.readInt();
        method = ordinal == -1 ? null : HttpMethod.values()[ordinal];
        url = in.readString();
        remoteIp = in.readString();
        remotePort = in.readInt();
        reqHeaders = in.createTypedArrayList(HttpHeader.CREATOR);
        reqBodyPath = in.readString();
        reqBodyOffset = in.readInt();
        timeoutMillis = in.readInt();
        tlsProtocol = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        //write your object variables to the passed in parcel
        dest.writeInt(reqProtocol == null ? -1 : reqProtocol.ordinal());
        dest.writeInt(method == null ? -1 : method.ordinal());
        dest.writeString(url);
        dest.writeString(remoteIp);
        dest.writeInt(remotePort);
        dest.writeTypedList(reqHeaders);
        dest.writeString(reqBodyPath);
        dest.writeInt(reqBodyOffset);
        dest.writeInt(timeoutMillis);
        dest.writeString(tlsProtocol);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public final static Parcelable.Creator<CapturedRequest> CREATOR = new Parcelable.Creator<CapturedRequest>() {

        public CapturedRequest createFromParcel(Parcel in) {
            return new CapturedRequest(in);
        }

        public CapturedRequest[] newArray(int size) {
            return new CapturedRequest[size];
        }

    };

    /**
     * XORs each short in [start, end) with key and keeps the low 16 bits as a char; decode(43, 44,
     * key) yields one character.
     */
    private static String decode(int start, int end, int key) {
        char result[] = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            result[i] = (char) (encodedChars[start + i] ^ key);
        }
        return new String(result);
    }
}
