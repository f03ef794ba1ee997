package com.torrorio.common.net;

import okhttp3.OkHttpClient;

/**
 * Holds the one {@link OkHttpClient} of the process. Clients with other settings are derived from
 * it (see {@link BaseHttpClient}), so they all share its connection pool and dispatcher.
 */
public final class HttpClientProvider {
    private static volatile OkHttpClient client;

    private HttpClientProvider() {
    }

    public static OkHttpClient get() {
        if (client == null) {
            synchronized (HttpClientProvider.class) {
                if (client == null) {
                    client = new OkHttpClient();
                }
            }
        }
        return client;
    }
}
