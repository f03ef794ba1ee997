package com.torrorio.httpcanary.capture;

/**
 * Told of every captured request and response and of the capture stopping or going idle.
 */
public interface CaptureListener {

    void onRequestCaptured(CaptureRecord record);

    void onResponseCaptured(CaptureRecord record);

    void onCaptureStopped();

    void onCaptureIdle();
}
