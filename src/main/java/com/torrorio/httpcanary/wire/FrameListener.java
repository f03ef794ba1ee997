package com.torrorio.httpcanary.wire;

/**
 * Receives the WebSocket frames {@link FrameParser} reads from a dump, in the order they were
 * captured. masked is true for frames the client sent (the masked ones), false for frames it
 * received.
 */
public interface FrameListener {

    void onText(boolean masked, long time, String payload);

    void onBinary(boolean masked, long time, byte[] payload);

    void onPing(boolean masked, long time, byte[] payload);

    void onPong(boolean masked, long time, byte[] payload);

    void onClose(boolean masked, long time, int code, String reason);
}
