package com.torrorio.common.net;

import okhttp3.Request;

/**
 * Sends requests through the shared client of {@link HttpClientProvider}.
 */
public class RequestServiceImpl implements RequestService {

    @Override
    public void enqueue(Request request, HttpCallback callback) {
        HttpClientProvider.get().newCall(request).enqueue(callback);
    }
}
