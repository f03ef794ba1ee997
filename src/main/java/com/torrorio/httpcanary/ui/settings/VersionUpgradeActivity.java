/*
 * Shows a pending app update, then downloads and installs it. onCreate reads the version name, a
 * changelog chosen by language, the download URL and the expected hash from the preference store,
 * and finishes at once if no URL is stored. The upgrade button either opens the market or starts
 * an HTTP download whose callback streams the body into a cache file, moving the progress bar
 * through runOnUiThread. The file is installed only if its hash equals the stored one; every
 * failure logs an event and shows a retry dialog that calls startDownload again with the same URL
 * and hash. downloadStarted makes back ask for confirmation once a download has begun.
 */
package com.torrorio.httpcanary.ui.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.FormatUtils;
import com.torrorio.httpcanary.analytics.AnalyticsHelper;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.common.util.HashUtils;
import com.torrorio.common.util.IntParser;
import com.torrorio.common.util.IoUtils;
import com.torrorio.common.util.MarketUtils;
import com.torrorio.common.util.PrefStore;
import com.torrorio.common.util.ToastUtils;
import com.torrorio.common.net.HttpCallback;
import com.httpcanary.pro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class VersionUpgradeActivity extends BaseActivity {
    /**
     * Character data sliced by decode; each call's start, end and key must match this array.
     */
    private static short[] ENCODED_CHARS = {
            -2684, -2648, -2647, -2637, -2654, -2647, -2637, -2582, -2677, -2654, -2647, -2656,
            -2637, -2641, -9815, -9835, -9835, -9839, -9822, -9856, -9841, -9856,
            -9837, -9832, -9777, -9856, -9839, -9846, -6436, -6425, -6424, -6421,
            -6427, -6420, -6487, -6403, -6426, -6487, -6419, -6420, -6427, -6420,
            -6403, -6420, -6487, -6426, -6427, -6419, -6487, -6424, -6407, -6430,
            -6487, -6417, -6432, -6427, -6420, -6489, -8050, -8023, -8031, -8028,
            -8019, -8020, -7960, -8004, -8025, -7960, -8002, -8019, -8006, -8031,
            -8018, -8015, -7960, -8004, -8032, -8019, -7960, -8027, -8020, -7939,
            -7960, -8005, -8031, -8017, -8026, -8023, -8004, -8003, -8006, -8019,
            -7959, -4214, -4167, -4178, -4177, -4171, -4173, -4174, -4221, -4215,
            -4180, -4165, -4178, -4163, -4168, -4167, -4221, -4209, -4183, -4161,
            -4161, -4167, -4177, -4177, -3534, -3523, -3529, -3551, -3524, -3526,
            -3529, -3459, -3526, -3523, -3545, -3530, -3523, -3545, -3459, -3534,
            -3536, -3545, -3526, -3524, -3523, -3459, -3579, -3558, -3562, -3580,
            -2953, -3031, -3029, -3018, -3025, -3024, -3011, -3012, -3029, -10022,
            -10037, -10037, -10025, -10030, -10024, -10022, -10033, -10030, -10028,
            -10027, -10092, -10035, -10027, -10017, -10091, -10022, -10027, -10017,
            -10039, -10028, -10030, -10017, -10091, -10037, -10022, -10024, -10032,
            -10022, -10020, -10018, -10090, -10022, -10039, -10024, -10029, -10030,
            -10035, -10018, -5575, -5622, -5603, -5604, -5626, -5632, -5631, -5584,
            -5574, -5601, -5624, -5603, -5618, -5621, -5622, -5584, -5591, -5618,
            -5626, -5629, -5622, -5621, 28658, 28663, 28640, 28661, 28646, 28643,
            28642, 28632, 28657, 28642, 28661, 28660, 28654, 28648, 28649, 31522,
            31536, 25017, 24993, 25018, 25010, 25005, 24972, 25024, 24981, 25011,
            24999, 24993, 25015, 25020, 24992, 25013, 25014, 25013, 25014, 24979,
            25014, 25009, 24963, 25033, 25033, 30765, 30773, 30766, 30758, 30777,
            30744, 30804, 30721, 30759, 30771, 30773, 30724, 30759, 30746, 30753,
            30754, 30753, 30754, 30727, 30754, 30757, 30743, 30813, 30813, 27787,
            27790, 27801, 27788, 27807, 27802, 27803, 27809, 27787, 27788, 27794,
            28153, 28156, 28139, 28158, 28141, 28136, 28137, 28115, 28129, 28136,
            28089,
    };
    /**
     * Both units are bytes: the max is set to the content length and progress to the file's
     * current size.
     */
    private ProgressBar progressBar;
    /**
     * Set when a download begins and never cleared in this class, so back keeps asking for
     * confirmation even after a failure.
     */
    private boolean downloadStarted;

    // XOR-decodes the slice [start, end) of ENCODED_CHARS with the given key
    private static String decode(int start, int end, int key) {
        // Output length is end - start, with each character XORed with the same key.
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (ENCODED_CHARS[start + index] ^ key);
        }
        return new String(chars);
    }

    @Override
    public void onBackPressed() {
        // Before any download starts, back leaves the screen directly.
        if (!downloadStarted) {
            super.onBackPressed();
        } else {
            // Confirming finishes the activity; later callbacks check whether the activity is
            // finished before acting.
            new ListeningDialogBuilder(this)
                    .setMessage(R.string.str03e5)
                    .setPositiveButton(R.string.str00e1, (dialog, which) -> dismissAndExitOnCancel(dialog, which))
                    .setNegativeButton(R.string.str00d1, null)
                    .show();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefStore prefStore = StoragePaths.openStore();
        final String versionName = prefStore.getString(decode(212, 227, 28551));
        // Picks one changelog key when the default locale's language equals the decoded code and
        // the other key otherwise; the result is then passed through FormatUtils.format before the
        // lookup.
        String changelogKey = decode(227, 229, 31576).equals(Locale.getDefault().getLanguage())
                ? decode(229, 253, 25076)
                : decode(253, 277, 30816);
        changelogKey = FormatUtils.format(changelogKey);
        final String changelog = prefStore.getString(changelogKey);
        final String downloadUrl = prefStore.getString(decode(277, 288, 27902));
        final String expectedHash = prefStore.getString(decode(288, 299, 28044));
        // Without a download URL there is nothing to offer, so the screen closes before any layout
        // is set.
        if (TextUtils.isEmpty(downloadUrl)) {
            finish();
            return;
        }
        setContentView(R.layout.layout0059);
        TextView titleText = findViewById(R.id.id02ec);
        titleText.setText(getString(R.string.str03e6, versionName));
        TextView changelogText = findViewById(R.id.id02e9);
        changelogText.setText(changelog);
        progressBar = findViewById(R.id.id02ea);
        final View progressContainer = findViewById(R.id.id02eb);
        final View upgradeButton = findViewById(R.id.id02e8);
        // The lambda captures the values read here, so every later retry uses the same URL and
        // hash.
        upgradeButton.setOnClickListener(v -> onDownloadClicked(upgradeButton, progressContainer, downloadUrl, expectedHash, v));
    }

    private void onDownloadClicked(final View upgradeButton, final View progressContainer, final String downloadUrl, final String expectedHash, View view) {
        // When the core reports a store install, the market is opened instead of downloading, and
        // downloadStarted stays false.
        if (App.getCore().isPlayInstall(getApplicationContext())) {
            MarketUtils.openMarket(getApplicationContext());
            return;
        }
        downloadStarted = true;
        // INVISIBLE hides the button but keeps its layout space while the progress container
        // shows.
        upgradeButton.setVisibility(View.INVISIBLE);
        progressContainer.setVisibility(View.VISIBLE);
        startDownload(downloadUrl, expectedHash);
    }

    private void updateProgress(File downloadFile) {
        // The file length is in bytes and is cast to int, matching the int content length used as
        // the max.
        progressBar.setProgress((int) downloadFile.length());
    }

    private void startDownload(final String downloadUrl, final String expectedHash) {
        // Reset so that a retry starts again from zero.
        progressBar.setProgress(0);
        App.getInstance().httpClient.enqueue(downloadUrl, new HttpCallback() {
            @Override
            public final void onResponse(Response response) {
                super.onResponse(response);
                // A response for a finishing activity is ignored, but it is still closed below.
                if (!ToastUtils.isActivityFinished(VersionUpgradeActivity.this)) {
                    if (!response.isSuccessful()) {
                        onDownloadFailed(downloadUrl, expectedHash);
                    } else {
                        saveAndInstall(downloadUrl, expectedHash, response);
                    }
                }
                // Closed on every path, including after saveAndInstall has read the body.
                response.close();
            }

            @Override
            public final void onFailure(Throwable e) {
                // Network failures with no response take the same retry path as HTTP error codes.
                if (!ToastUtils.isActivityFinished(VersionUpgradeActivity.this)) {
                    onDownloadFailed(downloadUrl, expectedHash);
                }
            }
        });
    }

    // Writes the response body to the cache dir, verifies it and launches the installer
    private void saveAndInstall(final String downloadUrl, final String expectedHash, Response response) {
        // The header is parsed with -1 as the fallback, so a missing, unparsable or zero length
        // fails the download, because the progress bar needs a positive max.
        int contentLength = IntParser.parseInt(response.header(decode(0, 14, -2617)), -1);
        ResponseBody responseBody = response.body();
        if (contentLength <= 0 || responseBody == null) {
            onDownloadFailed(downloadUrl, expectedHash);
            return;
        }
        // The max is set through runOnUiThread, as are the progress updates in the loop.
        runOnUiThread(() -> setMaxProgress(contentLength));
        InputStream inputStream = responseBody.byteStream();
        byte[] buffer = new byte[1024];
        FileOutputStream outputStream = null;
        try {
            File downloadFile = new File(getCacheDir(), decode(14, 28, -9759));
            // Removes a file left by an earlier attempt; if it cannot be deleted, the thrown
            // IOException leads to onDownloadFailed.
            if (downloadFile.exists() && !downloadFile.delete()) {
                throw new IOException(decode(28, 58, -6519));
            }
            outputStream = new FileOutputStream(downloadFile);
            int bytesRead;
            // Copies in 1024-byte chunks until read returns 0 or -1. Each chunk is flushed so that
            // downloadFile.length() matches the bytes written; after three full chunks, progress
            // shows 3072.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                // If the activity is destroyed mid-download, the method returns with no retry
                // dialog and the finally block closes the stream.
                if (isDestroyed()) {
                    return;
                }
                outputStream.write(buffer, 0, bytesRead);
                outputStream.flush();
                runOnUiThread(() -> updateProgress(downloadFile));
            }
            // A missing expected hash fails the same way as a mismatch, so a file is installed
            // only after its hash matches.
            if (TextUtils.isEmpty(expectedHash)) {
                throw new IOException(decode(58, 93, -7992));
            }
            // The hash is computed over the whole file after the stream ends.
            String actualHash = HashUtils.computeFileHash(downloadFile);
            if (!expectedHash.equals(actualHash)) {
                throw new IOException(decode(58, 93, -7992));
            }
            AnalyticsHelper.logEvent(decode(93, 116, -4132));
            Intent intent = new Intent(decode(116, 142, -3501));
            Uri intentUri;
            // Below Android N a file URI is used. From N onward the file is shared through
            // FileProvider with an authority built from the package name, and read permission is
            // granted to the receiving app.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                intentUri = Uri.fromFile(downloadFile);
            } else {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                String authority = getPackageName() + decode(142, 151, -2983);
                intentUri = FileProvider.getUriForFile(this, authority, downloadFile);
            }
            intent.setDataAndType(intentUri, decode(151, 190, -10053));
            // The installer is started only if some activity resolves the intent; the screen
            // finishes either way.
            if (getPackageManager().resolveActivity(intent, 0) != null) {
                startActivity(intent);
            }
            finish();
        } catch (IOException exception) {
            // Any IOException from deleting, writing, reading or hashing leads to the retry
            // dialog.
            onDownloadFailed(downloadUrl, expectedHash);
        } finally {
            // Closes only the output stream; onResponse closes the response.
            IoUtils.closeQuietly(outputStream);
        }
    }

    private void onDownloadFailed(final String downloadUrl, final String expectedHash) {
        // Logs the failure event, then posts the dialog to the UI thread.
        AnalyticsHelper.logEvent(decode(190, 212, -5521));
        runOnUiThread(() -> showRetryDialog(downloadUrl, expectedHash));
    }

    private void setMaxProgress(int maxProgress) {
        progressBar.setMax(maxProgress);
    }

    private void showRetryDialog(final String downloadUrl, final String expectedHash) {
        // A finishing activity shows no dialog.
        if (ToastUtils.isActivityFinished(this)) {
            return;
        }
        // The dialog cannot be cancelled, so the user must retry or leave. The negative button
        // retries with the same URL and hash, and the positive button closes the screen.
        new ListeningDialogBuilder(this)
                .setTitle(R.string.str03e3)
                .setMessage(R.string.str03e2)
                .setNegativeButton(R.string.str00e4, (dialog, which) -> retryDownload(downloadUrl, expectedHash, dialog, which))
                .setPositiveButton(R.string.str00d1, (dialog, which) -> dismissAndExit(dialog, which))
                .setCancelable(false)
                .show();
    }

    private void retryDownload(String downloadUrl, String expectedHash, DialogInterface dialog, int which) {
        // The progress container stays visible, and startDownload resets the progress to zero.
        startDownload(downloadUrl, expectedHash);
    }

    private void dismissAndExit(DialogInterface dialog, int which) {
        // Dismisses the dialog before finishing.
        dialog.dismiss();
        finish();
    }

    /**
     * Called from the back-press confirmation; it dismisses the dialog and finishes.
     */
    private void dismissAndExitOnCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }
}
