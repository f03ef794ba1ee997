package com.torrorio.httpcanary.ext;

import android.os.Parcel;

import com.torrorio.httpcanary.App;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Sends requests that the app makes itself (repeat, compose, URL, cURL import) through the
 * capture engine, so each one is captured like any other exchange under its source's app.
 */
public final class EngineClient {

    private static volatile EngineClient instance;

    private final HttpCaptureHandler handler;
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private EngineClient(HttpCaptureHandler handler) {
        this.handler = handler;
    }

    public static EngineClient getInstance() {
        if (instance == null) {
            synchronized (EngineClient.class) {
                if (instance == null) {
                    instance = new EngineClient(new HttpCaptureHandler(App.getInstance()));
                }
            }
        }
        return instance;
    }

    /** Sends the request once, at once. */
    public void sendDefault(CapturedRequest request, AppInfoResolver source) {
        send(request, 1, 0, 0, source);
    }

    /**
     * Sends the request count times: the first after delay milliseconds, each next one interval
     * milliseconds after the one before. Each send gets its own copy, because a session adds its
     * own headers to the request it starts.
     */
    public void send(CapturedRequest request, int count, int interval, int delay, AppInfoResolver source) {
        for (int i = 0; i < count; i++) {
            final CapturedRequest copy = copyOf(request);
            scheduler.schedule(() -> handler.startSession(copy, source.getApp()),
                    delay + (long) i * interval, TimeUnit.MILLISECONDS);
        }
    }

    private static CapturedRequest copyOf(CapturedRequest request) {
        final Parcel parcel = Parcel.obtain();
        try {
            request.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return CapturedRequest.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
