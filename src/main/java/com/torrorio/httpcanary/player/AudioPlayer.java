package com.torrorio.httpcanary.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays one audio source at a time through {@link MediaPlayer} and reports its state and progress
 * to the listeners. Call it on the main thread.
 */
public class AudioPlayer {

    public enum PlaybackState {
        STOPPED, PREPARING, PLAYING, PAUSED
    }

    private static final long PROGRESS_INTERVAL = 500L;

    private final Context context;
    private final int streamType;
    private final List<AudioPlayerListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progressTask = this::reportProgress;

    private MediaPlayer mediaPlayer;
    private PlaybackState state = PlaybackState.STOPPED;

    public AudioPlayer(Context context, int streamType) {
        this.context = context.getApplicationContext();
        this.streamType = streamType;
    }

    public void addAudioPlayerListener(AudioPlayerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeAudioPlayerListener(AudioPlayerListener listener) {
        listeners.remove(listener);
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * Starts the source at uri from position (milliseconds) once it is prepared. A source that
     * cannot be opened leaves the player stopped.
     */
    public void play(String uri, int position) {
        releasePlayer();
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setAudioStreamType(streamType);
        player.setOnPreparedListener(mp -> onPrepared(mp, position));
        player.setOnCompletionListener(mp -> stop());
        player.setOnErrorListener((mp, what, extra) -> {
            stop();
            return true;
        });
        try {
            player.setDataSource(context, Uri.parse(uri));
        } catch (IOException | RuntimeException e) {
            stop();
            return;
        }
        state = PlaybackState.PREPARING;
        player.prepareAsync();
    }

    private void onPrepared(MediaPlayer mp, int position) {
        if (mp != mediaPlayer) {
            return;
        }
        long duration = mp.getDuration();
        for (AudioPlayerListener listener : new ArrayList<>(listeners)) {
            listener.onDurationChanged(duration);
        }
        if (position > 0) {
            mp.seekTo(position);
        }
        mp.start();
        state = PlaybackState.PLAYING;
        for (AudioPlayerListener listener : new ArrayList<>(listeners)) {
            listener.onPlay();
        }
        reportProgress();
    }

    public void pause() {
        if (state != PlaybackState.PLAYING) {
            return;
        }
        mediaPlayer.pause();
        state = PlaybackState.PAUSED;
        handler.removeCallbacks(progressTask);
        for (AudioPlayerListener listener : new ArrayList<>(listeners)) {
            listener.onPause();
        }
    }

    public void resume() {
        if (state != PlaybackState.PAUSED) {
            return;
        }
        mediaPlayer.start();
        state = PlaybackState.PLAYING;
        for (AudioPlayerListener listener : new ArrayList<>(listeners)) {
            listener.onResume();
        }
        reportProgress();
    }

    /**
     * Stops playback and frees the player; a later play starts afresh.
     */
    public void release() {
        stop();
    }

    private void stop() {
        releasePlayer();
        state = PlaybackState.STOPPED;
        for (AudioPlayerListener listener : new ArrayList<>(listeners)) {
            listener.onStop();
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(progressTask);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void reportProgress() {
        if (state != PlaybackState.PLAYING || mediaPlayer == null) {
            return;
        }
        long position = mediaPlayer.getCurrentPosition();
        for (AudioPlayerListener listener : new ArrayList<>(listeners)) {
            listener.onProgressChanged(position);
        }
        handler.postDelayed(progressTask, PROGRESS_INTERVAL);
    }
}
