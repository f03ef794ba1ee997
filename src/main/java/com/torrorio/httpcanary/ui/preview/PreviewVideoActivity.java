/*
 * Plays a video file named by a Uri extra and, when a permission grant arrives, copies that file
 * into external storage. onCreate reads the Uri, the MimeType and the optional width and height
 * extras, builds a PreviewVideoView, adds it to the layout's container and starts playback; the
 * prepared and error callbacks only change the spinner and an error view. onStop saves the
 * playback position and onRestart seeks back to it, while onDestroy tears the view down.
 * onPermissionGranted picks a file extension from the MimeType and copies on a background thread,
 * posting the outcome back to the UI thread.
 */
package com.torrorio.httpcanary.ui.preview;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.torrorio.common.util.FileUtils;
import com.torrorio.httpcanary.FormatUtils;
import com.torrorio.httpcanary.base.AppBaseActivity;
import com.torrorio.httpcanary.model.MimeType;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.torrorio.httpcanary.widget.PreviewVideoView;
import com.httpcanary.pro.R;

import java.io.File;
import java.io.IOException;

/**
 * Plays a video passed by Uri extra and, once permission is granted, copies the file under
 * StoragePaths.externalRoot. The spinner hides on prepare or on error.
 */
public class PreviewVideoActivity extends AppBaseActivity {
    /**
     * One shared table for every string in this class; each constant and message reads its own
     * slice with its own key through decode.
     */
    private static short[] encodedStrings = {5420, 5419, 5424, 12025, 12029, 12025, 12017, 11961, 12000, 12013, 12004, 12017, 757,
            747, 742, 758, 746, 3467, 3462, 3466, 3460, 3467, 3479, -9594, -9542, -9542, -9538, -9587, -9553, -9568,
            -9553, -9540, -9545, -9503, -9544, -9561, -9558, -9557, -9567, -9503, -10112, -10097, -10102, -10109, -9992,
            -9995, -10068, -10038, -10029, -10040, -10076, -10076, -544, -541, -528, -538, -608, -551, -543, -597,
            -9046, -9056, -9063, -9061, -9071, -9028, -8970, -8970, -5684, -5695, -5736, -5661, -5641, -5670, -5744,
            -5744, -3850, -3845, -3903, -3880, -3891, -3872, -3926, -3926, -1278, -1279, -1224, -1252, -1189, -1221,
            -1223, -1207, -1836, -1831, -1793, -1824, -1840, -1804, -1912, -1912, -2101, -2106, -2145, -2080, -2064,
            -2083, -2153, -2153, -3154, -3151, -3140, -3139, -3145, -3081};
    /**
     * Intent extra keys, built once when the class loads; a caller must put its values under these
     * same keys.
     */
    public static final String EXTRA_URI = decode(0, 3, 5465);
    public static final String EXTRA_MIME_TYPE = decode(3, 12, 11924);
    public static final String EXTRA_VIDEO_WIDTH = decode(12, 17, 642);
    public static final String EXTRA_VIDEO_HEIGHT = decode(17, 23, 3555);
    private FrameLayout container;
    private ProgressBar progressBar;
    private Uri videoUri;
    private PreviewVideoView videoView;
    /**
     * Playback offset in milliseconds, written in onStop and read in onRestart; it starts at 0.
     */
    private int position;
    private MimeType mimeType;

    // Decodes a XOR-masked string stored in encodedStrings[start, end).
    private static String decode(int start, int end, int key) {
        // The result is end - start characters long, so decode(0, 3, key) gives a 3-character
        // string; the cast to char keeps only the low 16 bits, so negative table values and keys
        // still map into the char range.
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encodedStrings[start + i] ^ key);
        }
        return new String(chars);
    }

    /**
     * Playback was already requested in onCreate, so readiness only needs the spinner hidden.
     */
    private void onVideoPrepared(MediaPlayer mp) {
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs on a background thread started by onPermissionGranted, so both outcomes are posted with
     * runOnUiThread; an IOException is reported through onPermissionDenied and returns before the
     * success message.
     */
    private void copyVideoFile(File src, File dest) {
        try {
            FileUtils.copyFile(src, dest);
        } catch (IOException e) {
            runOnUiThread(this::onPermissionDenied);
            return;
        }
        runOnUiThread(this::onCopySucceeded);
    }

    /**
     * Returning true tells MediaPlayer the error is handled, so it does not go on to call a
     * completion listener.
     */
    private boolean onVideoError(MediaPlayer mp, int what, int extra) {
        progressBar.setVisibility(View.INVISIBLE);
        // Shows the layout's error view in place of the video.
        findViewById(R.id.id01f3).setVisibility(View.VISIBLE);
        return true;
    }

    private void onCopySucceeded() {
        showMessage(decode(23, 40, -9522));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout0051);
        // Without a Uri nothing can be played, so the activity finishes and returns; videoView
        // then stays null, which the lifecycle methods below check.
        Uri uri = getIntent().getParcelableExtra(EXTRA_URI);
        if (uri == null) {
            finish();
            return;
        }
        videoUri = uri;
        // Enum valueOf throws on a missing or unknown name. Reaching the next line therefore
        // guarantees mimeType is non-null, which the switch in onPermissionGranted relies on.
        mimeType = MimeType.valueOf(getIntent().getStringExtra(EXTRA_MIME_TYPE));
        container = findViewById(R.id.id01f4);
        progressBar = findViewById(R.id.id01f5);
        videoView = new PreviewVideoView(getApplicationContext());
        // Both sizes are -1 when the extras are absent, and -1 is handed to the view unchanged.
        int videoWidth = getIntent().getIntExtra(EXTRA_VIDEO_WIDTH, -1);
        int videoHeight = getIntent().getIntExtra(EXTRA_VIDEO_HEIGHT, -1);
        videoView.videoWidth = videoWidth;
        videoView.videoHeight = videoHeight;
        // Index 0 places the view first among the container's children.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        // The view is created here rather than in the layout and is inserted as the container's
        // first child.
        container.addView(videoView, 0, layoutParams);
        videoView.setOnErrorListener(this::onVideoError);
        videoView.setOnPreparedListener(this::onVideoPrepared);
        videoView.setZOrderOnTop(true);
        // Only the path part of the Uri is used, so its scheme and authority do not affect
        // playback.
        videoView.setVideoPath(uri.getPath());
        videoView.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // videoView is null when onCreate finished early or after an earlier teardown, so every
        // lifecycle method checks it.
        if (videoView != null) {
            // The listeners are cleared before playback stops, and the view is removed and dropped
            // so later lifecycle calls skip it.
            videoView.setOnPreparedListener(null);
            videoView.setOnCompletionListener(null);
            videoView.suspend();
            videoView.stopPlayback();
            container.removeView(videoView);
            videoView = null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (videoView != null) {
            // Resumes from the offset captured in onStop.
            videoView.seekTo(position);
            videoView.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (videoView != null) {
            // The position must be read before pause so that onRestart resumes where the user left
            // off.
            position = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    public final void onPermissionGranted() {
        // The copy happens only when the Uri scheme equals a fixed value from the table and the
        // Uri has a path; otherwise the grant does nothing.
        if (decode(40, 44, -10010).equals(videoUri.getScheme()) && videoUri.getPath() != null) {
            String extension;
            // The switch relies on mimeType being non-null, which onCreate ensures; any type not
            // listed falls to the default extension.
            switch (mimeType) {
                default:
                    extension = decode(44, 52, -10087);
                    break;
                case WEBM_VIDEO:
                    extension = decode(52, 60, -618);
                    break;
                case WMV:
                    extension = decode(60, 68, -9013);
                    break;
                case MOV:
                    extension = decode(68, 76, -5715);
                    break;
                case FLV:
                    extension = decode(76, 84, -3945);
                    break;
                case RMVB:
                    extension = decode(84, 92, -1164);
                    break;
                case AVI:
                    extension = decode(92, 100, -1867);
                    break;
                case MKV:
                    extension = decode(100, 108, -2134);
                    break;
            }
            // Normalised to begin with a dot, so the name becomes prefix + timestamp + ".ext".
            extension = FormatUtils.ensureLeadingDot(extension);
            File src = new File(videoUri.getPath());
            // The millisecond timestamp keeps file names apart; for example, time 123456 gives
            // prefix123456 plus the extension, and two grants in the same millisecond produce the
            // same name.
            File dest = new File(StoragePaths.externalRoot, decode(108, 114, -3112) + System.currentTimeMillis() + extension);
            // The file copy runs off the UI thread; src and dest are captured by the lambda.
            BackgroundExecutor.execute(() -> copyVideoFile(src, dest));
        }
    }
}
