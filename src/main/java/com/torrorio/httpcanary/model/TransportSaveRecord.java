package com.torrorio.httpcanary.model;

import com.github.valrelia.netbare.ip.Protocol;
import com.google.gson.Gson;

/**
 * The session part of a saved TCP/UDP record. toString gives the JSON form that
 * TransportCaptureRecord writes before the raw data.
 */
public class TransportSaveRecord {

    public String sessionId;
    public String app;
    public String remoteIp;
    public int remotePort;
    public String host;
    public Protocol protocol;
    public String time;
    public boolean security;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
