package com.torrorio.httpcanary.player;

/**
 * Callbacks of {@link AudioPlayer}, all on the main thread. Each does nothing unless overridden.
 */
public abstract class AudioPlayerListener {

    /**
     * The length of the prepared audio, or -1 when the player cannot tell it.
     */
    public void onDurationChanged(long milliseconds) {
    }

    public void onProgressChanged(long milliseconds) {
    }

    public void onPlay() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }
}
