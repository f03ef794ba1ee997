/*
 * Plays an audio URI passed in the launching intent and, on request, saves a copy of the
 * underlying file to external storage. onCreate reads the URI and MIME type, wires the views,
 * creates an AudioPlayer on the music stream, registers PlayerListener and starts playback at
 * position 0. PlayerListener turns player callbacks into the play button's checked state, the two
 * time labels and the progress bar, while the play button drives togglePlayback.
 * onPermissionGranted picks a file suffix from the MIME type and copies the file on
 * BackgroundExecutor, reporting back on the UI thread; onDestroy unregisters the listener and
 * releases the player.
 */
package com.torrorio.httpcanary.ui.preview;

import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrorio.httpcanary.FormatUtils;
import com.torrorio.httpcanary.base.AppBaseActivity;
import com.torrorio.httpcanary.model.MimeType;
import com.torrorio.httpcanary.player.AudioPlayer;
import com.torrorio.httpcanary.player.AudioPlayerListener;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.torrorio.httpcanary.widget.CheckedImageView;
import com.torrorio.common.util.FileUtils;
import com.httpcanary.pro.R;

import java.io.File;
import java.io.IOException;

public class PreviewAudioActivity extends AppBaseActivity {

    /**
     * Character table read only by decode; each constant string is a slice of it paired with its
     * own key, so changing one slice or key alters just that string.
     */
    private static short[] encodedChars = new short[]{58, 61, 38, 2750, 2746, 2750, 2742, 2814, 2727, 2730, 2723, 2742, -2831, -195, -2416, -2413, -117, -2109, -2049, -2049, -2053, -2104, -2070, -2075, -2070, -2055, -2062, -2140, -2070, -2050, -2065, -2078, -2076, -2140, -5886, -5875, -5880, -5887, -5005, -4994, -5081, -5055, -5029, -5003, -5073, -5073, -8394, -8395, -8410, -8400, -8330, -8433, -8393, -8323, -5183, -5183, -5224, -5233, -5224, -5224, -5122, -5238, -9720, -9720, -9652, -9647, -9647, -9655, -9707, -9661, -5286, -5286, -5298, -5301, -5350, -5369, -5275, -5359, -10025, -10022, -9988, -10011, -10030, -9993, -10101, -10101, -413, -407, -432, -442, -424, -395, -449, -449, -4690, -4701, -4681, -4727, -4693, -4696, -4622, -4622, -6, -9, -47, -33, -8, -4, -90, -90, -7511, -7491, -7508, -7519, -7513, -7449
    };

    /**
     * Intent extra keys: callers must put the URI under EXTRA_URI as a Parcelable and the MIME
     * type under EXTRA_MIME_TYPE as a string, since onCreate reads them that way.
     */
    public static final String EXTRA_URI = decode(0, 3, 79);
    public static final String EXTRA_MIME_TYPE = decode(3, 12, 2771);

    /**
     * uri and mimeType are set in onCreate and read later by onPermissionGranted to choose the
     * source file and the saved file's suffix.
     */
    private Uri uri;
    private MimeType mimeType;
    private CheckedImageView playButton;
    private TextView currentTimeText;
    private TextView durationText;
    private ProgressBar progressBar;

    /**
     * Created in onCreate and released in onDestroy; stays null when onCreate finishes early,
     * which onDestroy checks for.
     */
    private AudioPlayer player;
    private PlayerListener playerListener;

    // Decodes an XOR-obfuscated string from encodedChars.
    private static String decode(int start, int end, int key) {
        // Builds end - start chars, each the table entry at start + i XORed with key and cut to 16
        // bits; start is inclusive and end exclusive.
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encodedChars[start + i] ^ key);
        }
        return new String(chars);
    }

    /**
     * Mirrors player events in the views: play and resume check the play button, pause and stop
     * uncheck it, so the button shows whether audio is running.
     */
    private final class PlayerListener extends AudioPlayerListener {

        @Override
        public final void onDurationChanged(long milliseconds) {
            durationText.setText(formatTime(milliseconds));
            // The progress bar works in ints, so the cast keeps only the low 32 bits; a negative
            // result such as -1 is clamped to 0 so setMax never gets a negative bound.
            int progress = (int) milliseconds;
            if (progress < 0)
                progress = 0;
            progressBar.setMax(progress);
        }

        @Override
        public final void onProgressChanged(long milliseconds) {
            String text = formatTime(milliseconds);
            // Clamped the same way as the duration, so progress and maximum share one millisecond
            // scale.
            int progress = (int) milliseconds;
            currentTimeText.setText(text);
            if (progress < 0)
                progress = 0;
            progressBar.setProgress(progress);
        }

        @Override
        public final void onPlay() {
            playButton.setChecked(true);
        }

        @Override
        public final void onResume() {
            playButton.setChecked(true);
        }

        @Override
        public final void onPause() {
            playButton.setChecked(false);
        }

        @Override
        public final void onStop() {
            playButton.setChecked(false);
        }

    }

    /**
     * Joins hours, minutes and seconds with decoded one-character separators, adding the hours
     * part only when it is nonzero; negative input returns a string resource instead. Example:
     * 3725000 gives hours 1, mins 2, secs 5, all below 10, so each gets a decoded one-character
     * prefix.
     */
    private String formatTime(long millis) {
        if (millis < 0)
            return getString(R.string.str02e0);

        int hours = (int) (millis / 3600000L);
        // Minutes and seconds take the remainder of the larger unit, so they stay within 0 to 59
        // while hours is bounded only by the int cast.
        int mins = (int) ((millis % 3600000L) / 60000L);
        int secs = (int) ((millis % 60000L) / 1000L);
        StringBuilder sb = new StringBuilder(8);
        if (hours > 0) {
            if (hours <= 9)
                sb.append(decode(12, 13, -2879));
            sb.append(hours);
            sb.append(decode(13, 14, -249));
        }
        if (mins <= 9)
            sb.append(decode(14, 15, -2400));
        sb.append(mins);
        sb.append(decode(15, 16, -2391));
        if (secs <= 9)
            sb.append(decode(16, 17, -69));
        sb.append(secs);
        return sb.toString();
    }

    /**
     * Chooses the action from the player's state: STOPPED restarts from position 0, PAUSED resumes
     * and PLAYING pauses; any other state makes the click do nothing. The button's checked state
     * is updated later by PlayerListener, not here.
     */
    private void togglePlayback(final Uri uri, final View anchor) {
        if (player.getState() == AudioPlayer.PlaybackState.STOPPED) {
            player.play(uri.toString(), 0);
        } else if (player.getState() == AudioPlayer.PlaybackState.PAUSED) {
            player.resume();
        } else if (player.getState() == AudioPlayer.PlaybackState.PLAYING) {
            player.pause();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout004a);
        final Uri uri = getIntent().getParcelableExtra(EXTRA_URI);
        // Without a URI there is nothing to play, so the activity finishes and returns before any
        // view or player is created.
        if (uri == null) {
            finish();
            return;
        }
        this.uri = uri;
        this.mimeType = MimeType.parse(getIntent().getStringExtra(EXTRA_MIME_TYPE));

        playButton = findViewById(R.id.id01e3);
        playButton.setOnClickListener(v -> togglePlayback(uri, v));
        currentTimeText = findViewById(R.id.id01e5);
        durationText = findViewById(R.id.id01e4);
        progressBar = findViewById(R.id.id01e6);

        // The listener is attached before play is called so the first duration and progress
        // callbacks reach the views.
        playerListener = new PlayerListener();
        player = new AudioPlayer(this, AudioManager.STREAM_MUSIC);
        player.addAudioPlayerListener(playerListener);
        player.play(uri.toString(), 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener and then releasing the player undoes both player steps of
        // onCreate; player is null when onCreate returned early.
        if (player != null) {
            player.removeAudioPlayerListener(playerListener);
            player.release();
        }
    }

    @Override
    public final void onPermissionGranted() {
        // Runs only when the URI's scheme equals a decoded four-character string and the URI has a
        // path, because the copy source is built from uri.getPath(). WAV variants, FLAC, OPUS,
        // OGA, WEBM_AUDIO, AAC variants, APE and M3U8 each map to their own decoded suffix; every
        // other type takes the default one.
        if (decode(34, 38, -5788).equals(uri.getScheme()) && uri.getPath() != null) {
            String ext;
            switch (mimeType) {
                case WAV:
                case WAVE:
                case X_WAV:
                    ext = decode(86, 94, -510);
                    break;
                case FLAC:
                    ext = decode(70, 78, -5332);
                    break;
                case OPUS:
                    ext = decode(54, 62, -5193);
                    break;
                case OGA:
                    ext = decode(94, 102, -4657);
                    break;
                case WEBM_AUDIO:
                    ext = decode(46, 54, -8384);
                    break;
                case AAC:
                case X_AAC:
                    ext = decode(102, 110, -101);
                    break;
                case APE:
                    ext = decode(78, 86, -10058);
                    break;
                case M3U8:
                    ext = decode(62, 70, -9602);
                    break;
                default:
                    ext = decode(38, 46, -5102);
                    break;
            }
            ext = FormatUtils.ensureLeadingDot(ext);
            final File oldFile = new File(uri.getPath());
            // The name is a decoded prefix, the current time in milliseconds and the suffix, under
            // StoragePaths.externalRoot; two saves in the same millisecond give the same name.
            final File newFile = new File(StoragePaths.externalRoot, decode(110, 116, -7480) + System.currentTimeMillis() + ext);
            // Copying runs off the UI thread; copyFile posts the outcome back with runOnUiThread.
            BackgroundExecutor.execute(() -> copyFile(oldFile, newFile));
        }
    }

    /**
     * An IOException is reported through onPermissionDenied on the UI thread and skips the success
     * message; otherwise onCopySucceeded shows a decoded message.
     */
    private void copyFile(final File from, final File to) {
        try {
            FileUtils.copyFile(from, to);
        } catch (IOException e) {
            runOnUiThread(this::onPermissionDenied);
            return;
        }
        runOnUiThread(this::onCopySucceeded);
    }

    private void onCopySucceeded() {
        showMessage(decode(17, 34, -2165));
    }
}
