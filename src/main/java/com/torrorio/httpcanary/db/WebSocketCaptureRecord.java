/*
 * Holds the metadata of one captured WebSocket session and exports it to a directory. The fields
 * are filled by the constructor or the setters, sent across Parcels through writeToParcel and the
 * Parcel constructor, and stored by the DAO, which reads and writes the same ten fields. save
 * writes a text form of getSaveRecord first, then copies the raw frame file at cachePath, and can
 * then replay that file through FrameParser so that each frame gets its own numbered file.
 * Equality and hashing depend only on sessionId, while unique returns the url.
 */
package com.torrorio.httpcanary.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrorio.common.util.DateUtils;
import com.torrorio.common.util.FileUtils;
import com.torrorio.httpcanary.capture.CaptureRecord;
import com.torrorio.httpcanary.model.WebSocketSaveRecord;
import com.torrorio.httpcanary.utils.Logger;
import com.torrorio.httpcanary.wire.FrameListener;
import com.torrorio.httpcanary.wire.FrameParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * getType returns the constant 1 for every instance, and getApp, getHost, getRemoteIp,
 * getRemotePort, getTime and getSessionId come from the CaptureRecord contract.
 */
public class WebSocketCaptureRecord implements Parcelable, CaptureRecord {
    /**
     * Shared character table read only through decodeString. The start/end indices and keys passed
     * in getSaveRecord and save must match its layout, or the resulting strings change.
     */
    private static short[] encodedStrings = {4017, 4017, 4017, 4017, 4069, 3973, 3973, 4069, 4012, 4012, 4072, 3968, 3968, 4082,
            4005, 4005, 4082, 4027, 4027, -15734, -15720, -15713, -15730, -15726, -15714, -15722, -15720, -15735,
            -15661, -15721, -15730, -15726, -15725, -8679, -8693, -8692, -8675, -8703, -8691, -8699, -8693, -8678,
            -8640, -8698, -8691, -8681};

    /**
     * Sole input to equals and hashCode, and the primary key in the DAO, so two records with the
     * same sessionId count as the same record.
     */
    private String sessionId;
    private String httpId;
    private String app;
    private String host;
    private String url;
    private int remotePort;
    private String remoteIp;
    private long time;
    /**
     * File of raw captured frames. save reads it twice, once to copy it and once to parse it. A
     * null value makes new File throw NullPointerException, which save does not catch.
     */
    private String cachePath;
    private boolean injected;

    // Decodes a range of the XOR-encoded string table.
    private static String decodeString(int start, int end, int key) {
        // Each output char is the table entry at start + i XORed with key and cut to 16 bits. The
        // length is end - start, so decodeString(0, 19, 4040) yields 19 chars. If end is less than
        // start, the array size is negative and creation throws; if end runs past the table, the
        // loop throws.
        char[] result = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            result[i] = (char) (encodedStrings[start + i] ^ key);
        }
        return new String(result);
    }

    /**
     * Leaves every field null, 0 or false until the setters run; the Parcel and DAO paths use
     * other constructors.
     */
    public WebSocketCaptureRecord() {
    }

    public WebSocketCaptureRecord(String sessionId, String httpId, String app, String host,
                                  String url, String remoteIp, int remotePort,
                                  long time, String cachePath, boolean injected) {
        this.sessionId = sessionId;
        this.httpId = httpId;
        this.app = app;
        this.host = host;
        this.url = url;
        this.remoteIp = remoteIp;
        this.remotePort = remotePort;
        this.time = time;
        this.cachePath = cachePath;
        this.injected = injected;
    }

    @Override
    public int hashCode() {
        // Hashes only sessionId to stay consistent with equals. A null sessionId still hashes, to
        // 31, because Objects.hash wraps it in a one-element array.
        return Objects.hash(sessionId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // instanceof is false for null, so equals(null) returns false here without a separate
        // check.
        if (!(obj instanceof WebSocketCaptureRecord)) return false;
        WebSocketCaptureRecord that = (WebSocketCaptureRecord) obj;
        // A null sessionId equals only another null sessionId.
        return Objects.equals(sessionId, that.sessionId);
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String unique() {
        // Returns the url, not sessionId, so two records from different sessions to the same url
        // share this value but are still unequal under equals.
        return url;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written to the Parcel, so the content flags are 0.
        return 0;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setHttpId(String httpId) {
        this.httpId = httpId;
    }

    public void setApp(String app) {
        this.app = app;
    }

    @Override
    public String getApp() {
        return app;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public String getHost() {
        return host;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    @Override
    public String getRemoteIp() {
        return remoteIp;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    @Override
    public int getRemotePort() {
        return remotePort;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public long getTime() {
        return time;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public String getCachePath() {
        return cachePath;
    }

    public void setInjected(boolean injected) {
        this.injected = injected;
    }

    public boolean getInjected() {
        return injected;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    public String getHttpId() {
        return httpId;
    }

    /**
     * Copies only the display fields into a new object each call. httpId, cachePath and injected
     * are left out.
     */
    public WebSocketSaveRecord getSaveRecord() {
        WebSocketSaveRecord record = new WebSocketSaveRecord();
        record.sessionId = sessionId;
        record.app = app;
        record.remoteIp = remoteIp;
        record.remotePort = remotePort;
        record.host = host;
        record.url = url;
        // Turns the epoch-millis time into text with DateUtils, using a 19-char pattern taken from
        // the table.
        record.time = DateUtils.formatMillis(decodeString(0, 19, 4040), time);
        return record;
    }

    @Override
    public boolean save(File dir) {
        // Default export includes the per-frame files.
        return save(dir, true);
    }

    /**
     * Runs three steps in order and returns false at the first failure. Files already written by
     * earlier steps stay in dir, so a false result can leave a partial export.
     */
    public boolean save(File dir, boolean saveFrames) {
        // 保存会话信息
        String sessionPath = new File(dir, decodeString(19, 33, -15619)).getPath();
        // A failed metadata write stops the export before cachePath is touched.
        if (!FileUtils.writeText(sessionPath, getSaveRecord().toString())) {
            return false;
        }
        // 保存原始帧数据
        try {
            // Copies the raw frame file under a name from the table. An IOException ends the
            // export with false.
            FileUtils.copyFile(new File(cachePath), new File(dir, decodeString(33, 46, -8594)));
        } catch (IOException e) {
            return false;
        }
        // 保存解析后的帧数据
        if (saveFrames) {
            // Opens a second stream on cachePath because the copy above does not hand one back. A
            // missing file is logged and reported as false.
            FileInputStream in;
            try {
                in = new FileInputStream(new File(cachePath));
            } catch (FileNotFoundException e) {
                Logger.logError(e);
                return false;
            }
            // The anonymous listener cannot assign a captured local, so failures in the callbacks
            // are recorded in this holder and read after parsing.
            AtomicBoolean noError = new AtomicBoolean(true);
            // Kept in a local so the callbacks can set its stopRequested flag and stop parsing
            // after the first failed write.
            FrameParser parser = new FrameParser();
            try {
            // The finally block closes the stream even if parseFrames throws. A failed close is
            // only logged and does not change the result.
            parser.parseFrames(in, new FrameListener() {
                // This table shadows the outer one, so decodeString calls inside the listener read
                // these entries and not the class table.
                private final short[] encodedStrings = {-6833, -6850, -6892, -6892, -6892, -6892, -6890, -6825, -6821,
                        -6832, -6831, -6890, -6898, -6892, -4846, -4812, -4834, -4834, -4834, -4834, -4836, -4788,
                        -4773, -4769, -4787, -4783, -4784, -4836, -4860, -4834, -4836, -5077, -5117, -5004, -10157,
                        -10217, -10226, -10222, -10221, -4221, -4135, -4139, -4135, -811, -871, -878, -875, -8202,
                        -8280, -8271, -8266, -8257, -6832, -6898, -6895, -6896, -6887};
                // One counter for every frame kind, pre-incremented, so the files are numbered 1,
                // 2, 3… in parse order. For example, text, then empty binary, then a non-empty
                // pong gives 1 and 2, because empty binary, ping and pong frames return before
                // incrementing.
                private int index;

                // Decodes a range of this listener's XOR-encoded string table.
                private String decodeString(int start, int end, int key) {
                    char[] result = new char[end - start];
                    for (int i = 0; i < end - start; i++) {
                        result[i] = (char) (encodedStrings[start + i] ^ key);
                    }
                    return new String(result);
                }

                @Override
                public void onText(boolean masked, long payloadLength, String payload) {
                    // Text frames are written even when the payload is empty, so each one uses a
                    // number.
                    String path = new File(dir, ++index + decodeString(39, 43, -4179)).getPath();
                    if (!FileUtils.writeText(path, payload)) {
                        noError.set(false);
                        parser.stopRequested = true;
                    }
                }

                @Override
                public void onBinary(boolean masked, long payloadLength, byte[] payload) {
                    // An empty binary payload writes no file and does not advance index.
                    if (payload.length == 0) return;
                    String path = new File(dir, ++index + decodeString(43, 47, -773)).getPath();
                    if (!FileUtils.writeBytes(path, payload, false)) {
                        noError.set(false);
                        parser.stopRequested = true;
                    }
                }

                @Override
                public void onPing(boolean masked, long payloadLength, byte[] payload) {
                    // Same empty-payload rule as binary frames: no file and no number.
                    if (payload.length == 0) return;
                    String path = new File(dir, ++index + decodeString(47, 52, -8232)).getPath();
                    if (!FileUtils.writeBytes(path, payload, false)) {
                        noError.set(false);
                        parser.stopRequested = true;
                    }
                }

                @Override
                public void onPong(boolean masked, long payloadLength, byte[] payload) {
                    // Pong payloads follow the same rule: empty ones are skipped without using an
                    // index.
                    if (payload.length == 0) return;
                    String path = new File(dir, ++index + decodeString(52, 57, -6786)).getPath();
                    if (!FileUtils.writeBytes(path, payload, false)) {
                        noError.set(false);
                        parser.stopRequested = true;
                    }
                }

                @Override
                public void onClose(boolean masked, long payloadLength, int code, String reason) {
                    // Builds the close text from three fixed table pieces placed around code and
                    // reason. Concatenation turns a null reason into the text null.
                    String text = decodeString(0, 14, -6860) + code + decodeString(14, 31, -4802) + reason
                            + decodeString(31, 34, -5111);
                    // Close frames are always written, like text frames, and each uses a number.
                    String path = new File(dir, ++index + decodeString(34, 39, -10115)).getPath();
                    if (!FileUtils.writeText(path, text)) {
                        noError.set(false);
                        parser.stopRequested = true;
                    }
                }
            });
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.logError(e);
                }
            }
            // Reports only write failures from the callbacks. An exception thrown by parseFrames
            // goes to the caller after the stream is closed.
            return noError.get();
        }
        // With saveFrames false, success means the metadata and the raw copy were both written.
        return true;
    }


    /**
     * Reads in exactly the order writeToParcel writes. Adding or reordering a field means changing
     * both methods together.
     */
    private WebSocketCaptureRecord(Parcel in) {
        this.sessionId = in.readString();
        this.httpId = in.readString();
        this.app = in.readString();
        this.host = in.readString();
        this.url = in.readString();
        this.remoteIp = in.readString();
        this.remotePort = in.readInt();
        this.time = in.readLong();
        this.cachePath = in.readString();
        // Any nonzero byte reads as true, matching the 1/0 written below.
        this.injected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        dest.writeString(httpId);
        dest.writeString(app);
        dest.writeString(host);
        dest.writeString(url);
        dest.writeString(remoteIp);
        dest.writeInt(remotePort);
        dest.writeLong(time);
        dest.writeString(cachePath);
        dest.writeByte(injected ? (byte) 1 : 0);
    }

    /**
     * Parcelable requires a static field named CREATOR. It builds instances through the private
     * Parcel constructor.
     */
    public static final Creator<WebSocketCaptureRecord> CREATOR = new Creator<WebSocketCaptureRecord>() {
        @Override
        public WebSocketCaptureRecord createFromParcel(Parcel in) {
            return new WebSocketCaptureRecord(in);
        }

        @Override
        public WebSocketCaptureRecord[] newArray(int size) {
            // Returns an array of nulls of the requested size, as Parcel expects.
            return new WebSocketCaptureRecord[size];
        }
    };

}
