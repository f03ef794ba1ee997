package com.torrorio.httpcanary.capture;

import java.io.File;

/**
 * One captured exchange (HTTP, WebSocket or raw transport) as the capture list shows it.
 */
public interface CaptureRecord {

    String getSessionId();

    /** A key that tells this record apart from every other one, even of the same session. */
    String unique();

    String getApp();

    String getHost();

    String getRemoteIp();

    int getRemotePort();

    long getTime();

    int getType();

    /** Writes the record into the given directory; false if that failed. */
    boolean save(File dir);
}
