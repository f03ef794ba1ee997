package com.torrorio.httpcanary.model;

/**
 * Posted on the EventBus to stop a running capture; clearCache is set when the stop comes from
 * clearing the cache files.
 */
public class CaptureStopEvent {

    public final boolean clearCache;

    public CaptureStopEvent() {
        this(false);
    }

    public CaptureStopEvent(boolean clearCache) {
        this.clearCache = clearCache;
    }
}
