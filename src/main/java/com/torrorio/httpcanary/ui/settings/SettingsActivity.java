/*
 * Builds the settings screen: four switch rows write booleans to a PrefStore and announce changes
 * over EventBus, other rows open certificate, DNS and UI screens, and a cache row shows and clears
 * the size of the external cache. Two framework rows use a package lookup to learn whether a
 * helper app is installed and what SDK it targets; if it is missing, they download its package
 * through the app HTTP client and hand it to the system installer. A successful handoff sets a
 * recheck flag that onResume consumes, so the status row refreshes after the installer returns.
 * onCreate wires the views and opens prefs before anything reads them, and store keys, intent
 * strings and event names come from decrypt over one shared table.
 */
package com.torrorio.httpcanary.ui.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.gson.reflect.TypeToken;
import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.common.util.CollectionUtils;
import com.torrorio.common.util.FileUtils;
import com.torrorio.common.util.IoUtils;
import com.torrorio.common.util.PrefStore;
import com.torrorio.common.net.HttpCallback;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.FormatUtils;
import com.torrorio.httpcanary.analytics.AnalyticsHelper;
import com.torrorio.httpcanary.base.ProgressDialog;
import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.capture.Capture;
import com.torrorio.httpcanary.jni.Bridge;
import com.torrorio.httpcanary.model.CaptureStopEvent;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.ui.certificate.CertificateManagerActivity;
import com.torrorio.httpcanary.ui.certificate.CertificateSettingsActivity;
import com.torrorio.httpcanary.ui.interaction.UISettingsActivity;
import com.torrorio.httpcanary.ui.others.HistoriesActivity;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.torrorio.httpcanary.base.ProcessCleaner;
import com.httpcanary.pro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds the views found in onCreate and the flags shared between the refresh methods, the click
 * handlers and onResume, all scoped to one activity instance.
 */
public final class SettingsActivity extends BaseActivity {
    /**
     * Shared table that decrypt turns into strings; each call reads its own start/end span, so
     * changing the length of one span shifts every span that follows it.
     */
    private static short[] encoded = {-358, -340, -323, -323, -352, -345, -338, -326, -362, -374, -347, -340, -344, -325, -374, -344, -342, -351, -340, -8979, -8990, -8984, -8962, -8989, -8987, -8984, -9054, -8987, -8990, -8968, -8983, -8990, -8968, -9054, -8979, -8977, -8968, -8987, -8989, -8990, -9054, -8998, -9019, -9015, -8997, -8394, -8344, -8342, -8329, -8338, -8335, -8324, -8323, -8342, -548, -563, -563, -559, -556, -546, -548, -567, -556, -558, -557, -622, -565, -557, -551, -621, -548, -557, -551, -561, -558, -556, -551, -621, -563, -548, -546, -554, -548, -550, -552, -624, -548, -561, -546, -555, -556, -565, -552, -7364, -7392, -7392, -7388, -7385, -7314, -7301, -7301, -7364, -7392, -7392, -7388, -7369, -7371, -7366, -7371, -7386, -7379, -7302, -7369, -7365, -7367, -7301, -7371, -7388, -7388, -7301, -7388, -7371, -7386, -7371, -7368, -7368, -7375, -7368, -7413, -7385, -7388, -7371, -7369, -7375, -7413, -7326, -7328, -7370, -7363, -7392, -7302, -7371, -7388, -7361, -3776, -3722, -3737, -3737, -3718, -3715, -3724, -3744, -3764, -3750, -3715, -3744, -3737, -3726, -3713, -3713, -3764, -3773, -3726, -3743, -3726, -3713, -3713, -3722, -3713, -3776, -3741, -3726, -3728, -3722, -3803, -3801, -3727, -3718, -3737, -3007, -2979, -2979, -2983, -2982, -3053, -3066, -3066, -3007, -2979, -2979, -2983, -2998, -3000, -3001, -3000, -2981, -2992, -3065, -2998, -3002, -3004, -3066, -3000, -2983, -2983, -3066, -2983, -3000, -2981, -3000, -3003, -3003, -2996, -3003, -2954, -2982, -2983, -3000, -2998, -2996, -3065, -3000, -2983, -3006, -10063, -10105, -10090, -10090, -10101, -10100, -10107, -10095, -10051, -10069, -10100, -10095, -10090, -10109, -10098, -10098, -10051, -10062, -10109, -10096, -10109, -10098, -10098, -10105, -10098, -10063, -10094, -10109, -10111, -10105, -10006, -9988, -10003, -10003, -10000, -9993, -9986, -10006, -10042, -10000, -9986, -9993, -9994, -10005, -9988, -10042, -10005, -9994, -10004, -10003, -9988, -10005, -10042, -10007, -9992, -9990, -9998, -9988, -10003, -10006, -8960, -8938, -8953, -8953, -8934, -8931, -8940, -8960, -8916, -8943, -8929, -8932, -8944, -8936, -8916, -8959, -8938, -8960, -8957, -8932, -8931, -8960, -8938, -7124, -7077, -7120, -7107, -7120, -7112, -7117, -7109, -7123, -7139, -7167, -7164, -7132, -7139, -7129, -7125, -7122, -7125, -7159, -7075, -7129, -7168, -7143, -7138, -7130, -7168, -7121, -7079, -7136, -7122, -7129, -7129, -7134, -7106, -7086, -7081, -5472, -5460, -5456, -5451, -5396, -5494, -5502, -5469, -5387, -5483, -5452, -5476, -5397, -5444, -5460, -5394, -5405, -5494, -5399, -5482, -5470, -5460, -5486, -5452, -5394, -5387, -5472, -5387, -5394, -5460, -5502, -5494, -5459, -5391, -5472, -5452, -216, -194, -209, -209, -206, -203, -196, -216, -252, -199, -201, -204, -200, -208, -252, -215, -194, -214, -210, -194, -216, -209, -7498, -7453, -7518, -7517, -7430, -7524, -7552, -7428, -7453, -7511, -7528, -7547, -7427, -7510, -7494, -7431, -7435, -7453, -7453, -7552, -7500, -7494, -7506, -7515, -7431, -7524, -7528, -7514, -7431, -7550, -7524, -7542, -7429, -7493, -7439, -7439, -5887, -5770, -5859, -5872, -5859, -5867, -5858, -5866, -5888, -5840, -5844, -5847, -5879, -5840, -5878, -5882, -5885, -5882, -5852, -5776, -5878, -5843, -5836, -5839, -5876, -5827, -5836, -5834, -5874, -5840, -5844, -5852, -5879, -5885, -5852, -5766, -1216, -1194, -1209, -1209, -1190, -1187, -1196, -1216, -1172, -1189, -1209, -1209, -1213, -1172, -1188, -1187, -1185, -1206, -2655, -2633, -2650, -2650, -2629, -2628, -2635, -2655, -2675, -2634, -2628, -2655, -2675, -2655, -2633, -2656, -2652, -2633, -2656, -2675, -2626, -2629, -2655, -2650, -324, -336, -334, -271, -333, -323, -326, -271, -337, -322, -339, -322, -333, -333, -326, -333, -271, -330, -335, -341, -333, -3070, -3021, -3023, -3015, -3021, -3019, -3017, -2958, -3013, -3012, -3020, -3011, -2958, -3013, -3039, -2958, -3012, -3033, -3010, -3010, -3028, -3040, -3038, -2975, -3037, -3027, -3030, -2975, -3009, -3026, -3011, -3026, -3037, -3037, -3030, -3037, -2975, -3034, -3039, -3013, -3037, -2975, -3026, -3011, -3038, -2951, -2949, -2011, -2028, -2026, -2018, -2028, -2030, -2032, -1963, -2020, -2021, -2029, -2022, -1963, -2020, -2042, -1963, -2021, -2048, -2023, -2023, -23838, -23852, -23867, -23867, -23848, -23841, -23850, -23870, -23826, -23819, -23809, -23838, -23826, -23838, -23852, -23869, -23865, -23852, -23869, -23826, -23836, -23871, -23851, -23856, -23867, -23852, -23851, 25413, 30535, 30582, 30582, 30553, 30535, 30578, 30578, 30567, 30565, 30573, 30563, 30562, 30553, 30548, 30563, 30576, 30563, 30580, 30581, 30563, 30562, 29953, 29970, 29965, 29957, 29953, 29954, 29961, 21462, 21440, 21457, 21457, 21452, 21451, 21442, 21462, 21498, 21453, 21457, 21457, 21461, 21498, 21450, 21451, 21449, 21468, 24665, 24655, 24670, 24670, 24643, 24644, 24653, 24665, 24693, 24648, 24646, 24645, 24649, 24641, 24693, 24664, 24655, 24667, 24671, 24655, 24665, 24670, 30015, 29993, 30008, 30008, 29989, 29986, 29995, 30015, 29971, 29998, 29984, 29987, 29999, 29991, 29971, 30014, 29993, 30015, 30012, 29987, 29986, 30015, 29993, 30984, 31006, 30991, 30991, 30994, 30997, 31004, 30984, 31012, 30994, 31004, 30997, 30996, 30985, 31006, 31012, 30985, 30996, 30990, 30991, 31006, 30985, 31012, 30987, 31002, 31000, 30992, 31006, 30991, 30984, 12464, 12469, 12450, 12471, 12452, 12449, 12448, 21183, 21178, 21165, 21176, 21163, 21166, 21167};
    /**
     * Returns end - start chars, where char i is encoded[start + i] XOR key cast to char, which
     * keeps the low 16 bits; for example decrypt(45, 54, k) yields 9 chars built from entries 45
     * through 53. An end below start throws NegativeArraySizeException, and an end past the table
     * throws ArrayIndexOutOfBoundsException.
     */
    private static String decrypt(final int start, final int end, final int key) {
        final char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encoded[start + index] ^ key);
        }
        return new String(chars);
    }

    /**
     * Empty marker posted after the cert or decrypt switch changes, so subscribers react to the
     * event type alone.
     */
    public static final class SettingsChangedEvent {
    }

    /** The store key of the DNS servers, a JSON list, that DNSServerActivity keeps and the DNS row shows. */
    static final String KEY_DNS_SERVERS = decrypt(491, 515, -2606);

    /**
     * Request code passed when opening the DNS screen; onActivityResult acts only on this code.
     */
    private static final int REQ_DNS_SETTINGS = 0x01;
    private Switch captureSwitch;
    private Switch decryptSwitch;
    private Switch certSwitch;
    private Switch sniffSwitch;
    private TextView dnsServersText;
    private TextView xposedStatusText;
    private TextView substrateStatusText;
    /**
     * The installed and target-SDK flags are written only by the two refresh methods and read by
     * the click handlers; a target-SDK flag is set only on the path where the package was found.
     */
    private boolean xposedInstalled;
    private boolean substrateInstalled;
    private boolean xposedTargetSdkHigh;
    private boolean substrateTargetSdkHigh;
    /**
     * Set by a download's onSuccess once the installer activity has started, and cleared in
     * onResume right after the matching status refresh.
     */
    private boolean xposedRecheckPending;
    private boolean substrateRecheckPending;
    private PrefStore prefs;
    private View clearCacheRow;
    private TextView cacheSizeText;
    /**
     * Whether downloadFile has already shown its one-time tip dialog in this activity instance.
     */
    private boolean tipShown;
    /**
     * Created on the first real download and reused for later ones.
     */
    private ProgressDialog progressDialog;

    /**
     * Formats the byte count with the platform formatter into str035f; a size of 0 also makes the
     * row unclickable, since there is nothing to clear.
     */
    private void showCacheSize(final long size) {
        final String formattedSize = Formatter.formatFileSize(getApplicationContext(), size);
        cacheSizeText.setText(getString(R.string.str035f, formattedSize));
        clearCacheRow.setClickable(size != 0);
    }

    private void onClearCacheClick(final View v) {
        // Refused with a toast while the capture VPN config reports running; no confirmation
        // dialog is shown in that case.
        if (Capture.getInstance().vpnConfig.running) {
            ToastUtils.show(clearCacheRow, R.string.str035d);
            return;
        }
        new ListeningDialogBuilder(this).setTitle(R.string.str035c)
                .setNegativeButton(R.string.str00d2, (dialog, which) -> {
                    // The negative button is the confirming action here. Deletion runs on the
                    // background executor, and the lines below set the UI to zero right away
                    // without waiting for it to finish.
                    BackgroundExecutor.execute(this::clearCacheFiles);
                    // Posted on confirm, before the background deletion has necessarily finished.
                    EventBus.getDefault().post(new CaptureStopEvent(true));
                    final String formattedSize = Formatter.formatFileSize(getApplicationContext(), 0);
                    cacheSizeText.setText(getString(R.string.str035f, formattedSize));
                    clearCacheRow.setClickable(false);
                    ToastUtils.show(clearCacheRow, R.string.str035e);
                    AnalyticsHelper.logEvent(decrypt(0, 19, -311));
                }).setPositiveButton(R.string.str00d1, null).show();
    }

    private void downloadFile(final String url, final ResultCallback callback) {
        // The first call only shows the tip; its confirm button calls downloadFile again, which
        // then passes this check because tipShown is already set. The flag is set as soon as the
        // dialog shows, so a cancelled tip is not shown again and the next click downloads
        // directly.
        if (!tipShown) {
            new ListeningDialogBuilder(this).setTitle(R.string.str0377)
                    .setNegativeButton(R.string.str00d9, (dialog, which) -> downloadFile(url, callback))
                    .setPositiveButton(R.string.str00d1, null).show();
            tipShown = true;
            return;
        }
        // Created lazily on the first download and kept for later downloads.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.show();
        App.getInstance().httpClient.get(url, new HttpCallback() {
            // Four-entry table for the suffix of the downloaded file's name, read by decryptSuffix
            // with the same XOR rule as decrypt.
            private final short[] encodedSuffix = {-9973, -9916, -9899, -9906};

            private String decryptSuffix(final int start, final int end, final int key) {
                final char[] chars = new char[end - start];
                for (int index = 0; index < end - start; index++) {
                    chars[index] = (char) (encodedSuffix[start + index] ^ key);
                }
                return new String(chars);
            }

            @Override
            public final void onFailure(final Throwable e) {
                // The callback runs on the UI thread only while the activity is alive; the
                // progress dialog is dismissed in either case.
                if (!com.torrorio.common.util.ToastUtils.isActivityFinished(SettingsActivity.this)) {
                    runOnUiThread(callback::onFailure);
                }
                progressDialog.dismiss();
            }

            @Override
            public final void onResponse(final Response response) {
                super.onResponse(response);
                // The body is handled only while the activity is alive; response.close() and the
                // dismiss below run in every case.
                if (!com.torrorio.common.util.ToastUtils.isActivityFinished(SettingsActivity.this)) {
                    final ResponseBody body = response.body();
                    if (response.isSuccessful() && body != null) {
                        // The name is the current time in milliseconds plus the 4-char suffix,
                        // placed in the internal cache dir, so each download gets a new name
                        // unless two land in the same millisecond.
                        File file = new File(getCacheDir(), System.currentTimeMillis() + decryptSuffix(0, 4, -9947));
                        // success stays false on an IOException, which reports failure and skips
                        // the install step; the stream is closed on both paths.
                        boolean success = false;
                        FileOutputStream os = null;
                        try {
                            os = new FileOutputStream(file);
                            IoUtils.copy(body.byteStream(), os);
                            success = true;
                        } catch (IOException e) {
                            runOnUiThread(callback::onFailure);
                        } finally {
                            IoUtils.closeQuietly(os);
                        }
                        if (success) {
                            // Runs on the UI thread because it starts an activity and calls back
                            // into code that touches views.
                            runOnUiThread(() -> handleDownloadedFile(file, callback));
                        }
                    } else {
                        // A status that is not successful, or a null body, counts as a failure.
                        runOnUiThread(callback::onFailure);
                    }
                }
                response.close();
                progressDialog.dismiss();
            }

            private void handleDownloadedFile(File file, ResultCallback callback) {
                // The intent action comes from the shared table.
                final Intent installIntent = new Intent(decrypt(19, 45, -9076));
                final Uri installUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    installUri = FileProvider.getUriForFile(SettingsActivity.this, getPackageName() + decrypt(45, 54, -8424), file);
                } else {
                    installUri = Uri.fromFile(file);
                }
                // Data and type are set in one call because setData or setType alone clears the
                // other.
                installIntent.setDataAndType(installUri, decrypt(54, 93, -579));
                // resolveActivity checks that some activity handles the intent, so startActivity
                // cannot throw ActivityNotFoundException; onSuccess therefore means the installer
                // opened, not that installation finished.
                if (getPackageManager().resolveActivity(installIntent, 0) != null) {
                    startActivity(installIntent);
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
        });
    }

    private void onSubstrateClick(final View v) {
        // The high-target-SDK check runs first and takes precedence over the installed check. The
        // analytics event below is logged on every click that passes these guards, including a
        // click that only shows the download tip.
        if (substrateTargetSdkHigh) {
            ToastUtils.show(substrateStatusText, R.string.str0370);
            return;
        }
        if (substrateInstalled) {
            ToastUtils.show(substrateStatusText, R.string.str036e);
            return;
        }
        // Success only marks a recheck; the status row refreshes in onResume once the installer
        // screen returns.
        downloadFile(decrypt(93, 144, -7340), new ResultCallback() {
            @Override
            public void onSuccess() {
                substrateRecheckPending = true;
            }

            @Override
            public void onFailure() {
                ToastUtils.showLong(substrateStatusText, R.string.str036d);
            }
        });
        AnalyticsHelper.logEvent(decrypt(144, 179, -3821));
    }

    private void onXposedClick(final View v) {
        // Same flow as onSubstrateClick for the other framework, with its own guards, URL and
        // messages, followed by one analytics event.
        if (xposedTargetSdkHigh) {
            ToastUtils.show(xposedStatusText, R.string.str0375);
            return;
        }
        if (xposedInstalled) {
            ToastUtils.show(xposedStatusText, R.string.str0373);
            return;
        }
        downloadFile(decrypt(179, 224, -3031), new ResultCallback() {
            @Override
            public void onSuccess() {
                xposedRecheckPending = true;
            }

            @Override
            public void onFailure() {
                ToastUtils.showLong(xposedStatusText, R.string.str036b);
            }
        });
        AnalyticsHelper.logEvent(decrypt(224, 254, -10014));
    }

    private void onUiSettingsClick(final View v) {
        startActivity(new Intent(this, UISettingsActivity.class));
    }

    private void onDnsClick(final View v) {
        // Started for a result so that onActivityResult can refresh the DNS row when this screen
        // returns RESULT_OK.
        startActivityForResult(new Intent(getApplicationContext(), DNSServerActivity.class), REQ_DNS_SETTINGS);
    }

    private void onCertificateManagerClick(final View v) {
        startActivity(new Intent(getApplicationContext(), CertificateManagerActivity.class));
    }

    private void onSniffSwitchClick(final View v) {
        // A row click toggles the switch and then stores its new state, and apply() writes
        // asynchronously. No event is posted for this switch.
        sniffSwitch.toggle();
        prefs.putBoolean(decrypt(254, 284, -10087), sniffSwitch.isChecked()).apply();
    }

    private void onCertSwitchClick(final View v) {
        certSwitch.toggle();
        prefs.putBoolean(decrypt(284, 307, -8845), certSwitch.isChecked()).apply();
        // One of two analytics events is chosen by the new state, and SettingsChangedEvent then
        // tells listeners that the setting changed.
        AnalyticsHelper.logEvent(FormatUtils.format(certSwitch.isChecked() ? decrypt(307, 343, -7062) : decrypt(343, 379, -5414)));
        EventBus.getDefault().post(new SettingsChangedEvent());
    }

    private void onDecryptSwitchClick(final View v) {
        decryptSwitch.toggle();
        // Same pattern as onCertSwitchClick, with its own key and its own pair of events.
        prefs.putBoolean(decrypt(379, 401, -165), decryptSwitch.isChecked()).apply();
        AnalyticsHelper.logEvent(FormatUtils.format(decryptSwitch.isChecked() ? decrypt(401, 437, -7476) : decrypt(437, 473, -5817)));
        EventBus.getDefault().post(new SettingsChangedEvent());
    }

    private void onCaptureSwitchClick(final View v) {
        captureSwitch.toggle();
        prefs.putBoolean(decrypt(473, 491, -1229), captureSwitch.isChecked()).apply();
        // Posts CaptureStopEvent with no argument, unlike the clear-cache path, which passes true.
        EventBus.getDefault().post(new CaptureStopEvent());
    }

    private void showDnsServers() {
        // Uses the same span and key as KEY_DNS_SERVERS. Empty or missing text, or JSON that
        // CollectionUtils finds empty, shows the default label str0362; a single server is shown
        // as is, and a longer list shows its size, for example a three-entry list formats str0360
        // with 3.
        final String dnsServersJson = prefs.getString(decrypt(491, 515, -2606));
        if (dnsServersJson == null || dnsServersJson.isEmpty()) {
            dnsServersText.setText(R.string.str0362);
        } else {
            final List<String> dnsServers = App.getLogger().fromJson(dnsServersJson, new TypeToken<List<String>>() {
            }.getType());
            if (CollectionUtils.isEmpty(dnsServers)) {
                dnsServersText.setText(R.string.str0362);
            } else if (dnsServers.size() == 1) {
                dnsServersText.setText(dnsServers.get(0));
            } else {
                dnsServersText.setText(getString(R.string.str0360, dnsServers.size()));
            }
        }
    }

    private void onCertSettingsClick(final View v) {
        startActivity(new Intent(getApplicationContext(), CertificateSettingsActivity.class));
    }

    private void refreshXposedStatus() {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and a null
            // result is turned into the same exception, so both cases reach the catch.
            final PackageInfo packageInfo = getPackageManager().getPackageInfo(decrypt(515, 536, -289), 0);
            if (packageInfo == null) {
                throw new PackageManager.NameNotFoundException(decrypt(536, 556, -2990));
            }
            xposedInstalled = true;
            // A target SDK of 24 (N) or above is shown as a warning in the 4xx status color;
            // otherwise the row shows the package's version name.
            xposedTargetSdkHigh = packageInfo.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.N;
            if (xposedTargetSdkHigh) {
                xposedStatusText.setText(R.string.str0374);
                xposedStatusText.setTextColor(getResources().getColor(R.color.所有4开头状态码));
            } else {
                xposedStatusText.setText(getString(R.string.str0372, packageInfo.versionName));
                xposedStatusText.setTextColor(getResources().getColor(R.color.小字体颜色));
            }
        } catch (final PackageManager.NameNotFoundException e) {
            xposedInstalled = false;
            // If the package is absent, the row shows str0376 in the normal color, and a click on
            // the row will go on to offer the download.
            xposedStatusText.setText(R.string.str0376);
            xposedStatusText.setTextColor(getResources().getColor(R.color.小字体颜色));
        }
    }

    private void refreshSubstrateStatus() {
        // Mirrors refreshXposedStatus for the other package, with its own strings but the same
        // version format, str0372.
        try {
            final PackageInfo packageInfo = getPackageManager().getPackageInfo(decrypt(556, 583, -2993), 0);
            if (packageInfo == null) {
                throw new PackageManager.NameNotFoundException(decrypt(583, 603, -1931));
            }
            substrateInstalled = true;
            substrateTargetSdkHigh = packageInfo.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.N;
            if (substrateTargetSdkHigh) {
                substrateStatusText.setText(R.string.str036f);
                substrateStatusText.setTextColor(getResources().getColor(R.color.所有4开头状态码));
            } else {
                substrateStatusText.setText(getString(R.string.str0372, packageInfo.versionName));
                substrateStatusText.setTextColor(getResources().getColor(R.color.小字体颜色));
            }
        } catch (final PackageManager.NameNotFoundException e) {
            substrateInstalled = false;
            substrateStatusText.setText(R.string.str0371);
            substrateStatusText.setTextColor(getResources().getColor(R.color.小字体颜色));
        }
    }

    private void clearCacheFiles() {
        // getExternalCacheDir returns null when shared storage is unavailable; nothing is deleted
        // then, but HistoriesActivity is still told that the cache was cleared.
        final File cacheRoot = getExternalCacheDir();
        if (cacheRoot != null) {
            FileUtils.deletePath(cacheRoot.getAbsolutePath());
        }
        HistoriesActivity.setCacheCleared(true);
    }

    private void computeCacheSize() {
        // Runs on the background executor, so only the final total is posted to the UI thread; a
        // missing external cache dir counts as 0 bytes.
        final File cacheRoot = getExternalCacheDir();
        final long totalSize = cacheRoot != null ? FileUtils.computeSize(cacheRoot) : 0;
        runOnUiThread(() -> showCacheSize(totalSize));
    }

    @Override
    protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any result other than RESULT_OK, including a cancel, leaves the screen unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQ_DNS_SETTINGS) {
            // Logs the change, reloads the DNS label from the store and then posts
            // CaptureStopEvent.
            AnalyticsHelper.logEvent(decrypt(603, 630, -23887));
            showDnsServers();
            EventBus.getDefault().post(new CaptureStopEvent());
        }
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout0055);
        try {
            // Invokes a static no-argument method of Bridge, found by name; if the lookup or the
            // call fails, ProcessCleaner.clean() runs and an event is logged, and the catch does
            // not return, so the setup below still follows.
            Bridge.class.getDeclaredMethod(decrypt(630, 631, 25383)).invoke(null);
        } catch (final NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            ProcessCleaner.clean();
            AnalyticsHelper.logEvent(decrypt(631, 652, 30470));
        }
        findViewById(R.id.id0264).setOnClickListener(this::onCertSettingsClick);
        captureSwitch = findViewById(R.id.id026b);
        findViewById(R.id.id026a).setOnClickListener(this::onCaptureSwitchClick);
        decryptSwitch = findViewById(R.id.id0261);
        findViewById(R.id.id0260).setOnClickListener(this::onDecryptSwitchClick);
        certSwitch = findViewById(R.id.id0263);
        findViewById(R.id.id0262).setOnClickListener(this::onCertSwitchClick);
        sniffSwitch = findViewById(R.id.id026d);
        findViewById(R.id.id026c).setOnClickListener(this::onSniffSwitchClick);
        findViewById(R.id.id0272).setOnClickListener(this::onCertificateManagerClick);
        findViewById(R.id.id0267).setOnClickListener(this::onDnsClick);
        dnsServersText = findViewById(R.id.id0268);
        findViewById(R.id.id0273).setOnClickListener(this::onUiSettingsClick);
        xposedStatusText = findViewById(R.id.id0271);
        View xposedRow = findViewById(R.id.id026e);
        xposedRow.setOnClickListener(this::onXposedClick);
        substrateStatusText = findViewById(R.id.id0270);
        View substrateRow = findViewById(R.id.id026f);
        substrateRow.setOnClickListener(this::onSubstrateClick);
        // The framework rows show only on API 24 and above when SUPPORTED_ABIS contains one
        // specific ABI name; the substrate row also needs a non-empty 64-bit ABI list. A null or
        // empty ABI array leaves found false.
        boolean showFrameworks = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        final boolean has32BitAbi;
        {
            final String[] supportedAbis = Build.SUPPORTED_ABIS;
            boolean found = false;
            if (supportedAbis != null && supportedAbis.length != 0) {
                for (String abi : supportedAbis) {
                    if (abi.equals(decrypt(652, 659, 30048))) {
                        found = true;
                        break;
                    }
                }
            }
            has32BitAbi = found;
        }
        final boolean has64BitAbi = Build.SUPPORTED_64_BIT_ABIS != null && Build.SUPPORTED_64_BIT_ABIS.length > 0;
        xposedRow.setVisibility(showFrameworks && has32BitAbi ? View.VISIBLE : View.GONE);
        substrateRow.setVisibility(showFrameworks && has32BitAbi && has64BitAbi ? View.VISIBLE : View.GONE);
        clearCacheRow = findViewById(R.id.id0265);
        cacheSizeText = findViewById(R.id.id0266);
        clearCacheRow.setOnClickListener(this::onClearCacheClick);
        // setOnClickListener makes a view clickable, so this call must come after it; the row
        // stays disabled until computeCacheSize reports a nonzero size.
        clearCacheRow.setClickable(false);

        // prefs must be opened before the switches, the DNS row and the options menu read it.
        prefs = StoragePaths.openStore();
        // Each switch starts from its stored boolean, which defaults to false when the key is
        // missing.
        captureSwitch.setChecked(prefs.getBoolean(decrypt(659, 677, 21413), false));
        decryptSwitch.setChecked(prefs.getBoolean(decrypt(677, 699, 24618), false));
        certSwitch.setChecked(prefs.getBoolean(decrypt(699, 722, 30028), false));
        sniffSwitch.setChecked(prefs.getBoolean(decrypt(722, 752, 31099), false));
        showDnsServers();
        // The status rows are read here and read again in onResume only after a download has
        // reached the installer.
        refreshXposedStatus();
        refreshSubstrateStatus();
        BackgroundExecutor.execute(this::computeCacheSize);
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu0020, menu);
        final MenuItem upgradeItem = menu.findItem(R.id.id019f);
        if (upgradeItem != null) {
            // The menu icon reflects a stored flag that defaults to false; a missing menu item
            // skips this step.
            final boolean hasUpdate = prefs.getBoolean(decrypt(752, 759, 12485), false);
            upgradeItem.setIcon(hasUpdate ? R.drawable.draw01dd : R.drawable.draw01da);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.id019f) {
            // Opens VersionUpgradeActivity only when a stored flag is true; otherwise it shows a
            // toast anchored on the cache row.
            if (prefs.getBoolean(decrypt(759, 766, 21194), false)) {
                startActivity(new Intent(this, VersionUpgradeActivity.class));
            } else {
                ToastUtils.show(clearCacheRow, R.string.str03e4);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // Each pending flag is cleared after its refresh, so the package lookup runs once for each
        // handoff to the installer.
        if (xposedRecheckPending) {
            refreshXposedStatus();
            xposedRecheckPending = false;
        }
        if (substrateRecheckPending) {
            refreshSubstrateStatus();
            substrateRecheckPending = false;
        }
    }

    /**
     * Outcome of downloadFile: onSuccess once the installer activity starts, and onFailure on a
     * network error, a bad response, a write error or when no activity matches; each is dispatched
     * only if the activity was not finished at that moment.
     */
    private interface ResultCallback {
        void onSuccess();

        void onFailure();
    }
}
