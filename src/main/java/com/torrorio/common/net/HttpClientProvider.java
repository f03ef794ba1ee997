package com.torrorio.common.net;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds the one {@link OkHttpClient} of the process. Clients with other settings are derived from
 * it (see {@link BaseHttpClient}), so they all share its connection pool and dispatcher.
 * <p>
 * The setting {@link #SERVER_OVERRIDE} (a system property holding a base URL such as
 * {@code http://127.0.0.1:8080}) sends every request of these clients to that server instead:
 * that is how the loopback stand-ins of the update and licence servers are reached.
 */
public final class HttpClientProvider {
    public static final String SERVER_OVERRIDE = "httpcanary.server.override";

    private static volatile OkHttpClient client;

    private HttpClientProvider() {
    }

    public static OkHttpClient get() {
        if (client == null) {
            synchronized (HttpClientProvider.class) {
                if (client == null) {
                    client = new OkHttpClient.Builder().addInterceptor(HttpClientProvider::redirect).build();
                }
            }
        }
        return client;
    }

    /**
     * Keeps the path and query, and takes scheme, host and port from the override when it is set.
     */
    static Response redirect(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String override = System.getProperty(SERVER_OVERRIDE);
        if (override == null || override.isEmpty()) {
            return chain.proceed(request);
        }
        HttpUrl target = HttpUrl.get(override);
        HttpUrl url = request.url().newBuilder()
                .scheme(target.scheme())
                .host(target.host())
                .port(target.port())
                .build();
        return chain.proceed(request.newBuilder().url(url).build());
    }
}
