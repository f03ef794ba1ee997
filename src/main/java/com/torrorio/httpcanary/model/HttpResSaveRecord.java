package com.torrorio.httpcanary.model;

import com.google.gson.Gson;

import java.util.Map;

/**
 * The response half of a saved HTTP record: who answered, the status and when. toString gives
 * the JSON form that HttpCaptureRecord writes next to the body files.
 */
public class HttpResSaveRecord {

    public String sessionId;
    public String app;
    public String remoteIp;
    public int remotePort;
    public String protocol;
    public int code;
    public String message;
    public Map<String, String> headers;
    public String time;
    public String duration;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
