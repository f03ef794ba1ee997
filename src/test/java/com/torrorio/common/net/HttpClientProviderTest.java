package com.torrorio.common.net;

import static org.junit.Assert.assertEquals;

import com.torrorio.httpcanary.standin.ServerStandIn;

import org.junit.Test;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClientProviderTest {

    @Test
    public void theServerSettingSendsRequestsToTheLoopbackStandIn() throws Exception {
        try (ServerStandIn ignored = new ServerStandIn("{\"latest\":\"9\"}").start()) {
            try (Response update = HttpClientProvider.get().newCall(
                    new Request.Builder().url("https://updates.invalid/version").build()).execute()) {
                assertEquals("{\"latest\":\"9\"}", update.body().string());
            }
            RequestBody body = RequestBody.create("{}", MediaType.get("application/json"));
            try (Response licence = HttpClientProvider.get().newCall(
                    new Request.Builder().url("https://licence.invalid/check").post(body).build()).execute()) {
                assertEquals(403, licence.code());
            }
        }
    }
}
