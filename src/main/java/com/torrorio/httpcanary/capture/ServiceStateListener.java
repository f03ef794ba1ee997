package com.torrorio.httpcanary.capture;

/**
 * Told when the capture service starts, stops, or cannot run on this device.
 */
public interface ServiceStateListener {

    void onServiceStarted();

    void onServiceStopped();

    void onServiceUnsupported();
}
