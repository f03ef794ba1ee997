package com.torrorio.common.net;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Sends requests asynchronously through its own {@link OkHttpClient}. The callbacks run on
 * okhttp's dispatcher thread.
 */
public class BaseHttpClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient client;

    public BaseHttpClient(OkHttpClient client) {
        this.client = client;
    }

    /**
     * @param base         the client whose settings (and pool and dispatcher) are the starting point
     * @param configurator changes a builder made from base and builds the client to use
     */
    public BaseHttpClient(OkHttpClient base, Configurator configurator) {
        this(configurator.configure(base.newBuilder()));
    }

    /**
     * GETs the url.
     */
    public void request(String url, HttpCallback callback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    /**
     * GETs the url; same as {@link #request(String, HttpCallback)}.
     */
    public void get(String url, HttpCallback callback) {
        request(url, callback);
    }

    /**
     * GETs the url, for a file download; same as {@link #request(String, HttpCallback)}.
     */
    public void enqueue(String url, HttpCallback callback) {
        request(url, callback);
    }

    /**
     * POSTs the JSON text to the url.
     */
    public void post(String url, String json, HttpCallback callback) {
        Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build();
        client.newCall(request).enqueue(callback);
    }

    public interface Configurator {
        OkHttpClient configure(OkHttpClient.Builder builder);
    }
}
