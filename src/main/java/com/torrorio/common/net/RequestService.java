package com.torrorio.common.net;

import okhttp3.Request;

/**
 * Sends requests that the caller has built itself.
 */
public interface RequestService {

    /**
     * Sends the request asynchronously; the callback runs on okhttp's dispatcher thread.
     */
    void enqueue(Request request, HttpCallback callback);
}
