package com.torrorio.httpcanary.model;

import com.google.gson.Gson;

/**
 * The session part of a saved WebSocket record. toString gives the JSON form that
 * WebSocketCaptureRecord writes before the frames.
 */
public class WebSocketSaveRecord {

    public String sessionId;
    public String app;
    public String remoteIp;
    public int remotePort;
    public String host;
    public String url;
    public String time;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
