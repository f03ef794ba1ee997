package com.torrorio.httpcanary.model;

import com.github.valrelia.netbare.http.HttpMethod;
import com.google.gson.Gson;

import java.util.Map;

/**
 * The request half of a saved HTTP record: where it went, what was asked and when. toString gives
 * the JSON form that HttpCaptureRecord writes next to the body files.
 */
public class HttpReqSaveRecord {

    public String sessionId;
    public String app;
    public String remoteIp;
    public int remotePort;
    public HttpMethod method;
    public String protocol;
    public String url;
    public Map<String, String> headers;
    public String time;
    public String duration;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
