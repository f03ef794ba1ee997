/*
 * Holds one captured connection (session id, protocol, security flag, app, host, remote address,
 * capture time, cache file path and injected flag). TransportCaptureRecordDao stores it in a
 * table, Android passes it between components as a Parcelable, and save exports it to a directory.
 * Identity for equals and hashCode is the session id alone. save first writes a text summary built
 * by getSaveRecord, then copies the cache file, and only on request replays that file through
 * MessageDecoder, writing each non-empty chunk to its own numbered file. The Parcel constructor
 * and writeToParcel must keep the same field order.
 */
package com.torrorio.httpcanary.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.github.valrelia.netbare.ip.Protocol;
import com.torrorio.httpcanary.capture.CaptureRecord;
import com.torrorio.httpcanary.model.TransportSaveRecord;
import com.torrorio.httpcanary.relay.MessageDecoder;
import com.torrorio.httpcanary.relay.StreamListener;
import com.torrorio.httpcanary.utils.Logger;
import com.torrorio.common.util.DateUtils;
import com.torrorio.common.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public class TransportCaptureRecord implements CaptureRecord, Parcelable {
    /**
     * Character table read by decryptString, which takes the slice from start up to but not
     * including end and XORs each entry with the key. The callers use ranges 0-19, 19-24, 24-28
     * and 28-29, which together cover all 29 entries.
     */
    private static short[] encodedChars = {6313, 6313, 6313, 6313, 6397, 6301, 6301, 6397, 6324, 6324, 6384, 6296,
            6296, 6378, 6333, 6333, 6378, 6307, 6307, -14364, -14432, -14407, -14427, -14428, -7235, -7173, -7184,
            -7190, -20624};

    private String sessionId;
    private Protocol protocol;
    private boolean security;
    private String app;
    private String host;
    private String remoteIp;
    private int remotePort;
    private long time;
    private String cachePath;
    private boolean injected;

    /**
     * Stores the enum by name, so renaming a Protocol constant breaks rows already stored, while
     * reordering constants does not. A null column maps to null, but convertToDatabaseValue throws
     * on null, so the DAO binds protocol only when it is set.
     */
    public static class ProtocolConverter {
        public Protocol convertToEntityProperty(String databaseValue) {
            return databaseValue == null ? null : Protocol.valueOf(databaseValue);
        }

        public String convertToDatabaseValue(Protocol entityProperty) {
            return entityProperty.name();
        }
    }

    /** Decodes an XOR-masked string from the encoded table. */
    private static String decryptString(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            // Casting to char keeps the low 16 bits of the XOR, so negative entries and negative
            // keys still give one character each. If end is less than start, the array size is
            // negative and NegativeArraySizeException is thrown.
            chars[i] = (char) (encodedChars[start + i] ^ key);
        }
        return new String(chars);
    }

    /**
     * Every field keeps its default of null, false or 0 until a setter runs, so protocol and
     * cachePath must be set before save is called.
     */
    public TransportCaptureRecord() {
    }

    public TransportCaptureRecord(String sessionId,
            Protocol protocol, boolean security, String app, String host,
            String remoteIp, int remotePort, long time, String cachePath,
            boolean injected) {
        this.sessionId = sessionId;
        this.protocol = protocol;
        this.security = security;
        this.app = app;
        this.host = host;
        this.remoteIp = remoteIp;
        this.remotePort = remotePort;
        this.time = time;
        this.cachePath = cachePath;
        this.injected = injected;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Each boolean travels as one
     * byte, and any non-zero byte reads back as true.
     */
    private TransportCaptureRecord(Parcel in) {
        sessionId = in.readString();
        int rawProtocol = in.readInt();
        // The parcel carries the enum ordinal, with -1 meaning no protocol. The writing and
        // reading sides must share the same Protocol constant order. An ordinal past the end throws
        // ArrayIndexOutOfBoundsException.
        protocol = rawProtocol == -1 ? null : Protocol.values()[rawProtocol];
        security = in.readByte() != 0;
        app = in.readString();
        host = in.readString();
        remoteIp = in.readString();
        remotePort = in.readInt();
        time = in.readLong();
        cachePath = in.readString();
        injected = in.readByte() != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TransportCaptureRecord)) return false;
        TransportCaptureRecord that = (TransportCaptureRecord) o;
        // Identity rests on sessionId alone, matching hashCode. A null sessionId equals only another
        // null sessionId.
        return Objects.equals(sessionId, that.sessionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sessionId);
    }

    @Override
    public String getSessionId() {
        return this.sessionId;
    }

    @Override
    public String unique() {
        // Joins remoteIp and remotePort with a one-character separator from the table. Two records
        // to the same remote endpoint therefore give equal values even when their session ids
        // differ.
        return remoteIp + decryptString(28, 29, -20662) + remotePort;
    }

    @Override
    public String getApp() {
        return this.app;
    }

    @Override
    public String getHost() {
        return this.host;
    }

    @Override
    public String getRemoteIp() {
        return this.remoteIp;
    }

    @Override
    public int getRemotePort() {
        return this.remotePort;
    }

    public Protocol getProtocol() {
        return this.protocol;
    }

    public boolean getSecurity() {
        return this.security;
    }

    @Override
    public long getTime() {
        return this.time;
    }

    public String getCachePath() {
        return this.cachePath;
    }

    public boolean getInjected() {
        return this.injected;
    }

    /**
     * Copies the display fields into a TransportSaveRecord and leaves out cachePath and injected.
     * The time is turned into text by DateUtils.formatMillis, using a pattern taken from the
     * table.
     */
    public TransportSaveRecord getSaveRecord() {
        TransportSaveRecord record = new TransportSaveRecord();
        record.sessionId = sessionId;
        record.app = app;
        record.remoteIp = remoteIp;
        record.remotePort = remotePort;
        record.host = host;
        record.protocol = protocol;
        record.time = DateUtils.formatMillis(decryptString(0, 19, 6352), time);
        record.security = security;
        return record;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public void setSecurity(boolean security) {
        this.security = security;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public void setInjected(boolean injected) {
        this.injected = injected;
    }

    @Override
    public int getType() {
        // Fixed type code that this record reports through CaptureRecord.
        return 2;
    }

    @Override
    public boolean save(File directory) {
        // Default save includes the payload chunks.
        return save(directory, true);
    }

    /**
     * Stops at the first failing step and returns false, leaving any files already written in the
     * directory. The file name prefix comes from protocol.toString(), and the copy and the decoder
     * both open cachePath, so both fields must be set.
     */
    public boolean save(File directory, boolean withPayload) {
        // The lower-cased protocol name prefixes both the summary file and the copied cache file.
        // Records of different protocols saved into one directory get distinct names, while
        // records of the same protocol share them.
        String fileNamePrefix = protocol.toString().toLowerCase();
        if (!FileUtils.writeText(new File(directory, fileNamePrefix + decryptString(19, 24, -14390)).getPath(),
                getSaveRecord().toString())) {
            return false;
        }
        try {
            FileUtils.copyFile(
                    new File(cachePath), new File(directory, fileNamePrefix + decryptString(24, 28, -7277)));
        } catch (IOException e) {
            return false;
        }
        // With withPayload false, the export ends after the summary and the raw copy.
        if (!withPayload) {
            return true;
        }

        FileInputStream fis;
        try {
            fis = new FileInputStream(new File(cachePath));
        } catch (FileNotFoundException e) {
            Logger.logError(e);
            return false;
        }

        // An AtomicBoolean lets the anonymous listener report a failure back, because a local
        // variable it captures must be effectively final.
        final AtomicBoolean saveResult = new AtomicBoolean(true);
        MessageDecoder decoder = new MessageDecoder();
        try {
        decoder.readMessages(fis, new StreamListener() {
            // Inside this listener, this table and the decryptString below hide the outer ones, so
            // the range 0-4 here refers to these four entries.
            private final short[] encodedChars = {-9865, -9925, -9936, -9929};
            // Numbers the chunk files in arrival order starting at 1. Empty chunks return before
            // the increment, so they use up no number.
            private int index;

            private String decryptString(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int i = 0; i < end - start; i++) {
                    chars[i] = (char) (encodedChars[start + i] ^ key);
                }
                return new String(chars);
            }

            @Override
            public void onHeader(String name, int value) {
            }

            @Override
            public void onChunk(boolean isIncoming, long timestampUs, byte[] data) {
                if (data.length == 0) {
                    return;
                }
                index++;
                // Each chunk is written to its own file, named by its index plus a suffix from the
                // table. On a write failure, the result is set to false and decoder.stopped is
                // set, and the method then returns false.
                if (!FileUtils.writeBytes(new File(directory, index + decryptString(0, 4, -9895)).getPath(), data, false)) {
                    saveResult.set(false);
                    decoder.stopped = true;
                }
            }
        });
        } finally {
            try {
                // Closing in finally releases the stream even if readMessages throws. A failure to
                // close is only logged and does not change the returned result.
                fis.close();
            } catch (IOException e) {
                Logger.logError(e);
            }
        }
        return saveResult.get();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        // Protocol is written as its ordinal, with -1 standing for null, which the Parcel
        // constructor maps back.
        dest.writeInt(protocol == null ? -1 : protocol.ordinal());
        dest.writeByte((byte) (security ? 1 : 0));
        dest.writeString(app);
        dest.writeString(host);
        dest.writeString(remoteIp);
        dest.writeInt(remotePort);
        dest.writeLong(time);
        dest.writeString(cachePath);
        dest.writeByte((byte) (injected ? 1 : 0));
    }

    /**
     * Android's Parcelable contract looks up this static field to rebuild records and to create
     * typed arrays of them.
     */
    public static final Creator<TransportCaptureRecord> CREATOR = new Creator<TransportCaptureRecord>() {
        @Override
        public TransportCaptureRecord createFromParcel(Parcel in) {
            return new TransportCaptureRecord(in);
        }

        @Override
        public TransportCaptureRecord[] newArray(int size) {
            return new TransportCaptureRecord[size];
        }
    };
}
