/*
 * Holds one captured HTTP exchange: request and response metadata, header lists, and the file
 * paths and body offsets for each side. The exchange can be moved through an Android Parcel,
 * stored in database columns through the nested converters, or written to an export directory.
 * getRequestLine and getStatusLine rebuild the first line of each message from the stored fields.
 * Many literal strings are produced at run time by decode, which XORs a slice of the shared
 * scrambled table. Identity is the session id alone, so equals and hashCode ignore every other
 * field.
 */
package com.torrorio.httpcanary.db;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.github.valrelia.netbare.http.HttpMethod;
import com.github.valrelia.netbare.http.HttpProtocol;
import com.github.valrelia.netbare.http.packet.HttpHeader;
import com.google.gson.reflect.TypeToken;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.capture.CaptureRecord;
import com.torrorio.httpcanary.model.ContentInfo;
import com.torrorio.httpcanary.model.HttpReqSaveRecord;
import com.torrorio.httpcanary.model.HttpResSaveRecord;
import com.torrorio.httpcanary.model.MediaType;
import com.torrorio.httpcanary.model.MimeType;
import com.torrorio.httpcanary.ui.export.task.ContentSaver;
import com.torrorio.common.util.CollectionUtils;
import com.torrorio.common.util.FileUtils;
import com.torrorio.common.util.DateUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A mutable record with no synchronization, so callers sharing one instance across threads must
 * coordinate writes themselves.
 */
public class HttpCaptureRecord implements Parcelable, CaptureRecord {

    /**
     * Values for status; nothing in this class checks that status holds one of these three.
     */
    public static final int STATUS_PROCESSING = 0;
    public static final int STATUS_COMPLETE = 1;
    public static final int STATUS_FAILED = 2;

    /**
     * The only field used by equals and hashCode, so two records with the same session id compare
     * equal even if everything else differs.
     */
    private String sessionId;
    private int status;
    private String app;
    private String url;
    private String host;
    private String remoteIp;
    private int remotePort;
    private long time;
    private long duration;
    private int code;
    private String message;
    private boolean injected;
    /**
     * Each list may be null or empty, and every header lookup below returns false or null in that
     * case.
     */
    private List<Entry> reqHeaders;
    private List<Entry> resHeaders;
    private HttpMethod method;
    private HttpProtocol reqProtocol;
    private HttpProtocol resProtocol;
    /**
     * Offsets within the files at reqFilePath and resFilePath, passed to
     * ContentSaver.exportContent together with those paths during save.
     */
    private int reqBodyOffset;
    private int resBodyOffset;
    private String reqFilePath;
    private String resFilePath;

    public HttpCaptureRecord() {

    }

    /**
     * Every column, in the order HttpCaptureRecordDao reads them.
     */
    public HttpCaptureRecord(String sessionId, int status, String app, String url, String host, String remoteIp,
            int remotePort, long time, long duration, int code, String message, boolean injected,
            List<Entry> reqHeaders, List<Entry> resHeaders, HttpMethod method, HttpProtocol reqProtocol,
            HttpProtocol resProtocol, int reqBodyOffset, int resBodyOffset, String reqFilePath, String resFilePath) {
        this.sessionId = sessionId;
        this.status = status;
        this.app = app;
        this.url = url;
        this.host = host;
        this.remoteIp = remoteIp;
        this.remotePort = remotePort;
        this.time = time;
        this.duration = duration;
        this.code = code;
        this.message = message;
        this.injected = injected;
        this.reqHeaders = reqHeaders;
        this.resHeaders = resHeaders;
        this.method = method;
        this.reqProtocol = reqProtocol;
        this.resProtocol = resProtocol;
        this.reqBodyOffset = reqBodyOffset;
        this.resBodyOffset = resBodyOffset;
        this.reqFilePath = reqFilePath;
        this.resFilePath = resFilePath;
    }

    /**
     * Copies all fields of the given record; the header lists are copied into new lists.
     *
     * @param that source capture record
     */
    public void copyFrom(HttpCaptureRecord that) {
        this.sessionId = that.sessionId;
        this.status = that.status;
        this.app = that.app;
        this.url = that.url;
        this.host = that.host;
        this.remoteIp = that.remoteIp;
        this.remotePort = that.remotePort;
        this.time = that.time;
        this.duration = that.duration;
        this.code = that.code;
        this.message = that.message;
        this.injected = that.injected;
        // Only the lists are new; the Entry objects inside are still shared with that, so changing
        // an entry's index or value shows up in both records.
        this.reqHeaders = that.reqHeaders != null ? new ArrayList<>(that.reqHeaders) : null;
        this.resHeaders = that.resHeaders != null ? new ArrayList<>(that.resHeaders) : null;
        this.method = that.method;
        this.reqProtocol = that.reqProtocol;
        this.resProtocol = that.resProtocol;
        this.reqBodyOffset = that.reqBodyOffset;
        this.resBodyOffset = that.resBodyOffset;
        this.reqFilePath = that.reqFilePath;
        this.resFilePath = that.resFilePath;
    }

    /**
     * Returns the URL, so two records for the same URL share this key even though equals treats
     * them as different.
     */
    @Override
    public String unique() {
        return url;
    }

    /**
     * A fixed type code of 0 for HTTP records in the CaptureRecord interface.
     */
    @Override
    public int getType() {
        return 0;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public String getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    @Override
    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    @Override
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean getInjected() {
        return injected;
    }

    public void setInjected(boolean injected) {
        this.injected = injected;
    }

    public List<Entry> getReqHeaders() {
        return reqHeaders;
    }

    public void setReqHeaders(List<Entry> reqHeaders) {
        this.reqHeaders = reqHeaders;
    }

    public List<Entry> getResHeaders() {
        return resHeaders;
    }

    public void setResHeaders(List<Entry> resHeaders) {
        this.resHeaders = resHeaders;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    public HttpProtocol getReqProtocol() {
        // A null field reads as HTTP_1_1 here, while getReqSaveRecord and writeToParcel use the
        // raw field and keep the null.
        return reqProtocol != null ? reqProtocol : HttpProtocol.HTTP_1_1;
    }

    public void setReqProtocol(HttpProtocol reqProtocol) {
        this.reqProtocol = reqProtocol;
    }

    public HttpProtocol getResProtocol() {
        return resProtocol;
    }

    public void setResProtocol(HttpProtocol resProtocol) {
        this.resProtocol = resProtocol;
    }

    public int getReqBodyOffset() {
        return reqBodyOffset;
    }

    public void setReqBodyOffset(int reqBodyOffset) {
        this.reqBodyOffset = reqBodyOffset;
    }

    public int getResBodyOffset() {
        return resBodyOffset;
    }

    public void setResBodyOffset(int resBodyOffset) {
        this.resBodyOffset = resBodyOffset;
    }

    public String getReqFilePath() {
        return reqFilePath;
    }

    public void setReqFilePath(String reqFilePath) {
        this.reqFilePath = reqFilePath;
    }

    public String getResFilePath() {
        return resFilePath;
    }

    public void setResFilePath(String resFilePath) {
        this.resFilePath = resFilePath;
    }

    public boolean hasCookie() {
        // A null or empty request header list means no cookie.
        if (CollectionUtils.isEmpty(this.reqHeaders)) {
            return false;
        }
        for (Entry header : this.reqHeaders) {
            // Header names are compared ignoring case, and the first match wins.
            if (decode(100, 106, -23287).equalsIgnoreCase(header.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @see #getMethod()
     * @return true if this request may have a request body.
     */
    public boolean mayHaveRequestBody() {
        // The decision is left to HttpMethod.permitsRequestBody, which receives the method even
        // when it is null.
        return HttpMethod.permitsRequestBody(method);
    }

    /**
     * One shared table from which decode takes slices; each literal's start, end and key must stay
     * in step with the values here.
     */
    private static short[] scrambled = { -7888, -7888, -7888, -7888, -7836, -7932, -7932, -7836, -7891, -7891, -7831,
            -7935, -7935, -7821, -7900, -7900, -7821, -7878, -7878, -7505, -7503, 25301, 25280, 25280, 24630, 28583,
            28594, 28594, 32017, 30314, 30335, 30335, 22891, 31635, 31622, 31622, 25312, 25333, 25333, 29378, 29399,
            29399, 25156, 25169, 25169, 32666, 32655, 32655, 27030, 27291, 26731, 23752, 30509, 1904, 1884, 1885, 1863,
            1878, 1885, 1863, 1822, 1895, 1866, 1859, 1878, 30603, 30603, 30603, 30603, 30687, 30655, 30655, 30687,
            30614, 30614, 30674, 30650, 30650, 30664, 30623, 30623, 30664, 30593, 30593, 19055, 19057, -6162, -6206,
            -6205, -6183, -6200, -6205, -6183, -6272, -6151, -6188, -6179, -6200, 16882, 30430, -23222, -23194, -23194,
            -23198, -23200, -23188, 17578, 17592, 17599, 17582, 17586, 17598, 17590, 17592, 17577, -12934, -12947,
            -12935, -12931, -12947, -12933, -12932, -13018, -12958, -12933, -12953, -12954, -13209, -13200, -13210,
            -13211, -13190, -13189, -13210, -13200, -13253, -13185, -13210, -13190, -13189, -6393, -6384, -6396, -6400,
            -6384, -6394, -6399, -6309, -6371, -6378, -6388, -9636, -9653, -9633, -9637, -9653, -9635, -9638, -9615,
            -9652, -9663, -9654, -9641, -10069, -10052, -10070, -10071, -10058, -10057, -10070, -10052, -9993, -10063,
            -10054, -10080, -12885, -12868, -12886, -12887, -12874, -12873, -12886, -12868, -12922, -12869, -12874,
            -12867, -12896 };

    /**
     * Builds a string of end - start characters by XOR-ing each short in that range with key and
     * narrowing the result to a char; end must not be less than start, and end must not exceed the
     * table length.
     */
    private static String decode(int start, int end, int key) {
        char[] scrambledChars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            scrambledChars[i] = (char) (scrambled[start + i] ^ key);
        }
        return new String(scrambledChars);
    }

    public boolean hasResponseBody() {
        // Only status 204 means no body, so a code of 0 on an unfinished exchange still counts as
        // having one.
        return code != 204;
    }

    /**
     * @see #getMethod()
     * @return the request line which consists of method, path and protocol.
     */
    public String getRequestLine() {
        // Without a method or URL there is no request line; the protocol check always passes
        // because getReqProtocol substitutes a default.
        if (method == null || getReqProtocol() == null || url == null) {
            return null;
        }
        // path stays null unless one of the four prefixes below matches the URL.
        String path = null;
        String scheme = Uri.parse(url).getScheme();
        // From url with host and port.
        if (url.startsWith(scheme + decode(21, 24, 25327) + host + decode(24, 25, 24588) + remotePort)) {
            path = url.substring((scheme + decode(25, 28, 28573) + host + decode(28, 29, 32043) + remotePort).length());
        }
        // From url with remote ip and port.
        else if (url.startsWith(scheme + decode(29, 32, 30288) + remoteIp + decode(32, 33, 22865) + remotePort)) {
            path = url.substring((scheme + decode(33, 36, 31657) + remoteIp + decode(28, 29, 32043) + remotePort).length());
        }
        // From url with host only.
        else if (url.startsWith(scheme + decode(36, 39, 25306) + host)) {
            path = url.substring((scheme + decode(39, 42, 29432) + host).length());
        }
        // From url with remote ip only.
        else if (url.startsWith(scheme + decode(42, 45, 25214) + remoteIp)) {
            path = url.substring((scheme + decode(45, 48, 32672) + remoteIp).length());
        }
        // An empty or unmatched path becomes the decoded default, so the request line always has a
        // target.
        if (TextUtils.isEmpty(path)) {
            path = decode(48, 49, 27065);
        }
        // Adds the decoded one-character prefix when the path lacks the expected leading
        // character.
        if (!path.startsWith(decode(49, 50, 27316))) {
            path = decode(50, 51, 26692) + path;
        }
        // The three parts are joined with decoded separators, and the protocol comes from
        // getReqProtocol, so it falls back to HTTP_1_1.
        return method + decode(51, 52, 23784) + path + decode(52, 53, 30477) + getReqProtocol();
    }

    /**
     * @see #getResProtocol()
     * @return status line which consists of protocol, code and message.
     */
    public String getStatusLine() {
        // Code 0 or a missing protocol means no response has been recorded; unlike the request
        // side, no default protocol is used here.
        if (code == 0 || resProtocol == null) {
            return null;
        }
        // The message and its separator are added only when the message is non-empty, so code 204
        // with a null message gives just protocol, separator and code.
        return resProtocol
                + decode(98, 99, 16850) + code + (TextUtils.isEmpty(message) ? "" : decode(99, 100, 30462) + message);
    }

    public MimeType getRequestMimeType() {
        if (CollectionUtils.isEmpty(reqHeaders)) {
            return null;
        }
        // If no header matches, contentType stays null and is still passed to MediaType.parse; a
        // null parse result makes this method return null.
        String contentType = null;
        for (Entry header : reqHeaders) {
            if (decode(53, 65, 1843).equalsIgnoreCase(header.name)) {
                contentType = header.value;
                break;
            }
        }
        MediaType mediaType = MediaType.parse(contentType);
        return mediaType != null ? mediaType.mimeType() : null;
    }

    public MimeType getResponseMimeType() {
        if (CollectionUtils.isEmpty(resHeaders)) {
            return null;
        }
        // Same search as getRequestMimeType but over the response headers; only the first matching
        // header is used.
        String contentType = null;
        for (Entry header : resHeaders) {
            if (decode(86, 98, -6227).equalsIgnoreCase(header.name)) {
                contentType = header.value;
                break;
            }
        }
        MediaType mediaType = MediaType.parse(contentType);
        return mediaType != null ? mediaType.mimeType() : null;
    }

    @Override
    public boolean save(File dir) {
        // The request and response descriptions are written first, so the directory holds both
        // even if a later body copy fails.
        try {
            String filePath = new File(dir, decode(115, 127, -13048)).getPath();
            FileUtils.writeText(filePath, getReqSaveRecord().toString());
            filePath = new File(dir, decode(127, 140, -13291)).getPath();
            FileUtils.writeText(filePath, getResSaveRecord().toString());
            // A body is handled only when its file exists and is non-empty; otherwise that side
            // contributes only its text description.
            File source = new File(reqFilePath);
            if (source.exists() && source.length() > 0) {
                FileUtils.copyFile(source, new File(dir, decode(140, 151, -6283)));
                // A failed request export returns false at once, so the response body is never
                // attempted.
                if (!ContentSaver.exportContent(dir, reqFilePath, reqBodyOffset, ContentInfo.parse(reqHeaders), decode(151, 163, -9682))) {
                    return false;
                }
            }
            // The same copy-then-export steps as the request body, using the response path, offset
            // and headers.
            source = new File(resFilePath);
            if (source.exists() && source.length() > 0) {
                FileUtils.copyFile(source, new File(dir, decode(163, 175, -10023)));
                if (!ContentSaver.exportContent(dir, resFilePath, resBodyOffset, ContentInfo.parse(resHeaders), decode(175, 188, -12839))) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.sessionId);
        dest.writeInt(this.status);
        dest.writeString(this.app);
        dest.writeString(this.url);
        dest.writeString(this.host);
        dest.writeString(this.remoteIp);
        dest.writeInt(this.remotePort);
        dest.writeLong(this.time);
        dest.writeLong(this.duration);
        dest.writeInt(this.code);
        dest.writeString(this.message);
        dest.writeByte(this.injected ? (byte) 1 : (byte) 0);
        dest.writeTypedList(this.reqHeaders);
        dest.writeTypedList(this.resHeaders);
        // Enums are stored as ordinals, with -1 for null, so reordering the constants of
        // HttpMethod or HttpProtocol changes what a stored number reads back as.
        dest.writeInt(this.method == null ? -1 : this.method.ordinal());
        dest.writeInt(this.reqProtocol == null ? -1 : this.reqProtocol.ordinal());
        dest.writeInt(this.resProtocol == null ? -1 : this.resProtocol.ordinal());
        dest.writeInt(this.reqBodyOffset);
        dest.writeInt(this.resBodyOffset);
        dest.writeString(this.reqFilePath);
        dest.writeString(this.resFilePath);
    }

    /**
     * Fills an existing instance and mirrors writeToParcel one to one; it reads the same fields as
     * the private Parcel constructor.
     */
    public void readFromParcel(Parcel source) {
        this.sessionId = source.readString();
        this.status = source.readInt();
        this.app = source.readString();
        this.url = source.readString();
        this.host = source.readString();
        this.remoteIp = source.readString();
        this.remotePort = source.readInt();
        this.time = source.readLong();
        this.duration = source.readLong();
        this.code = source.readInt();
        this.message = source.readString();
        this.injected = source.readByte() != 0;
        this.reqHeaders = source.createTypedArrayList(Entry.CREATOR);
        this.resHeaders = source.createTypedArrayList(Entry.CREATOR);
        int tmpMethod = source.readInt();
        // -1 maps back to null; any other value indexes values() directly and throws if it is out
        // of range.
        this.method = tmpMethod == -1 ? null : HttpMethod.values()[tmpMethod];
        int reqProtocolInt = source.readInt();
        this.reqProtocol = reqProtocolInt == -1 ? null : HttpProtocol.values()[reqProtocolInt];
        int resProtocolInt = source.readInt();
        this.resProtocol = resProtocolInt == -1 ? null : HttpProtocol.values()[resProtocolInt];
        this.reqBodyOffset = source.readInt();
        this.resBodyOffset = source.readInt();
        this.reqFilePath = source.readString();
        this.resFilePath = source.readString();
    }

    /**
     * Used only by CREATOR; the reads must stay aligned with writeToParcel and readFromParcel.
     */
    private HttpCaptureRecord(Parcel in) {
        this.sessionId = in.readString();
        this.status = in.readInt();
        this.app = in.readString();
        this.url = in.readString();
        this.host = in.readString();
        this.remoteIp = in.readString();
        this.remotePort = in.readInt();
        this.time = in.readLong();
        this.duration = in.readLong();
        this.code = in.readInt();
        this.message = in.readString();
        this.injected = in.readByte() != 0;
        this.reqHeaders = in.createTypedArrayList(Entry.CREATOR);
        this.resHeaders = in.createTypedArrayList(Entry.CREATOR);
        int tmpMethod = in.readInt();
        this.method = tmpMethod == -1 ? null : HttpMethod.values()[tmpMethod];
        int reqProtocolInt = in.readInt();
        this.reqProtocol = reqProtocolInt == -1 ? null : HttpProtocol.values()[reqProtocolInt];
        int resProtocolInt = in.readInt();
        this.resProtocol = resProtocolInt == -1 ? null : HttpProtocol.values()[resProtocolInt];
        this.reqBodyOffset = in.readInt();
        this.resBodyOffset = in.readInt();
        this.reqFilePath = in.readString();
        this.resFilePath = in.readString();
    }

    public HttpReqSaveRecord getReqSaveRecord() {
        HttpReqSaveRecord record = new HttpReqSaveRecord();
        record.sessionId = sessionId;
        record.app = app;
        record.remoteIp = remoteIp;
        record.remotePort = remotePort;
        record.method = method;
        // Reads the field, not getReqProtocol, so a missing protocol is saved as null rather than
        // the HTTP_1_1 default.
        record.protocol = reqProtocol != null ? reqProtocol.toString() : null;
        record.url = url;
        // headers is assigned only when there are request headers; otherwise it keeps whatever
        // HttpReqSaveRecord starts with.
        if (!CollectionUtils.isEmpty(reqHeaders)) {
            record.headers = new LinkedHashMap<>();
            // Keyed by name, so a repeated header keeps its first position but its last value:
            // [A:1, B:2, A:3] becomes {A=3, B=2}.
            for (HttpHeader header : reqHeaders) {
                record.headers.put(header.name, header.value);
            }
        }
        // The capture time in milliseconds is formatted with a decoded pattern string.
        record.time = DateUtils.formatMillis(decode(0, 19, -7863), time);
        // The duration number gets a decoded unit suffix and is stored as text.
        record.duration = duration + decode(19, 21, -7486);
        return record;
    }

    public HttpResSaveRecord getResSaveRecord() {
        HttpResSaveRecord record = new HttpResSaveRecord();
        record.sessionId = sessionId;
        record.app = app;
        record.remoteIp = remoteIp;
        record.remotePort = remotePort;
        // As on the request side, a null protocol is saved as null.
        record.protocol = resProtocol != null ? resProtocol.toString() : null;
        record.code = code;
        record.message = message;
        if (!CollectionUtils.isEmpty(resHeaders)) {
            record.headers = new LinkedHashMap<>();
            // Repeated response header names collapse the same way as in getReqSaveRecord, with
            // the last value kept.
            for (HttpHeader header : resHeaders) {
                record.headers.put(header.name, header.value);
            }
        }
        // A separate table slice and key are used, but the formatting step matches the request
        // side.
        record.time = DateUtils.formatMillis(decode(65, 84, 30706), time);
        record.duration = duration + decode(84, 86, 18946);
        return record;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HttpCaptureRecord)) return false;
        HttpCaptureRecord record = (HttpCaptureRecord) o;
        // Only the session id is compared, which keeps equals consistent with hashCode below.
        return Objects.equals(sessionId, record.sessionId);
    }

    public boolean isWebSocket() {
        // Only a 101 status can qualify; any other code returns false without looking at the
        // headers.
        if (code != 101) {
            return false;
        }
        if (resHeaders != null && !resHeaders.isEmpty()) {
            for (HttpHeader header : resHeaders) {
                // Header values, not names, are compared ignoring case against a decoded token,
                // and any one match is enough.
                if (decode(106, 115, 17629).equalsIgnoreCase(header.value)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same single field equals compares, so records stay consistent as keys in
        // hash-based collections.
        return Objects.hash(sessionId);
    }

    /**
     * Lets Android rebuild records from a Parcel through the private constructor.
     */
    public static final Creator<HttpCaptureRecord> CREATOR = new Creator<HttpCaptureRecord>() {
        @Override
        public HttpCaptureRecord createFromParcel(Parcel source) {
            return new HttpCaptureRecord(source);
        }

        @Override
        public HttpCaptureRecord[] newArray(int size) {
            return new HttpCaptureRecord[size];
        }
    };

    /**
     * Stores a protocol as its enum constant name and reads it back by name.
     */
    public static class HttpProtocolConverter {

        public HttpProtocol convertToEntityProperty(String value) {
            if (value == null) {
                return null;
            }
            // Enum valueOf throws IllegalArgumentException if the stored text matches no constant
            // name.
            return HttpProtocol.valueOf(value);
        }

        public Object convertToEntityProperty(Object value) {
            // The Object overloads cast and delegate, so a value of any other type throws
            // ClassCastException.
            return convertToEntityProperty((String) value);
        }

        public String convertToDatabaseValue(HttpProtocol value) {
            return value.name();
        }

        public Object convertToDatabaseValue(Object value) {
            return convertToDatabaseValue((HttpProtocol) value);
        }

    }

    /**
     * Same scheme as HttpProtocolConverter, applied to HttpMethod: the constant name is written
     * and valueOf reads it back.
     */
    public static class HttpMethodConverter {

        public HttpMethod convertToEntityProperty(String value) {
            if (value == null) {
                return null;
            }
            return HttpMethod.valueOf(value);
        }

        public Object convertToEntityProperty(Object value) {
            return convertToEntityProperty((String) value);
        }

        public String convertToDatabaseValue(HttpMethod value) {
            return value.name();
        }

        public Object convertToDatabaseValue(Object value) {
            return convertToDatabaseValue((HttpMethod) value);
        }

    }

    /**
     * Stores a header list as one JSON string, using the mapper returned by App.getLogger().
     */
    public static class HttpHeaderConverter {

        public List<Entry> convertToEntityProperty(String value) {
            if (value == null) {
                return null;
            }
            // The anonymous TypeToken keeps the generic element type, so the JSON is read back
            // into Entry objects rather than plain maps.
            return App.getLogger().fromJson(value, new TypeToken<List<Entry>>() {
            }.getType());
        }

        public Object convertToEntityProperty(Object value) {
            return convertToEntityProperty((String) value);
        }

        public String convertToDatabaseValue(List<Entry> value) {
            return App.getLogger().toJson(value);
        }

        @SuppressWarnings("unchecked")
        public Object convertToDatabaseValue(Object value) {
            return convertToDatabaseValue((List<Entry>) value);
        }

    }

    /**
     * A header that also carries its occurrence number among headers with the same name.
     */
    public static class Entry extends HttpHeader implements Parcelable {

        /**
         * 0 for the first header with a given name, 1 for the second, and so on; the no-argument
         * and two-argument constructors set 0.
         */
        public int index;

        public Entry() {
            this(null, null);
        }

        public Entry(String name, String value) {
            this(name, value, 0);
        }

        public Entry(String name, String value, int index) {
            super(name, value);
            this.index = index;
        }

        /**
         * Wraps the headers into entries, numbering repeated names by their occurrence.
         */
        public static List<Entry> convert(List<HttpHeader> headers) {
            // A null or empty input yields a new empty list, never null.
            List<Entry> result = new ArrayList<>();
            if (CollectionUtils.isEmpty(headers)) {
                return result;
            }
            // Counts occurrences by exact name, so names differing only in case are numbered
            // separately.
            Map<String, Integer> index = new HashMap<>();
            for (HttpHeader header : headers) {
                Integer i = index.get(header.name);
                // For headers named A, B, A the indices come out as 0, 0, 1.
                i = ( i == null ) ? 0 : i + 1;
                result.add(new Entry(header.name, header.value, i));
                index.put(header.name, i);
            }
            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The index is written after the parent's fields, and the Parcel constructor reads it
            // back in that same order.
            super.writeToParcel(dest, flags);
            dest.writeInt(this.index);
        }

        /**
         * The parent reads its own fields first, then the index is read.
         */
        protected Entry(Parcel in) {
            super(in);
            this.index = in.readInt();
        }

        public static final Creator<Entry> CREATOR = new Creator<Entry>() {
            @Override
            public Entry createFromParcel(Parcel source) {
                return new Entry(source);
            }

            @Override
            public Entry[] newArray(int size) {
                return new Entry[size];
            }
        };

    }

}
