/*
 * Starts an update check and defines how its result is recorded and delivered. check sends a GET
 * for the version query through the app's HTTP client with an UpdateCheckCallback. The callback
 * compares versions and reports through UpdateResultHandler, which writes update fields into the
 * PrefStore and then forwards to the caller's UpdateListener. decodeString is package-visible so
 * the callback can build the split separators and log text it uses.
 */
package com.torrorio.httpcanary.utils;

import android.content.Context;

import com.torrorio.common.net.HttpClientProvider;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.model.Version;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.common.util.PrefStore;

public final class UpdateChecker {

    private static short[] encodedStrings = {-6428, -6506, -8918, -8872, -6111, -2872, -5384, -5494, -5817, -5778, -5773, -5790, -5788, -5855, -5772, -5775, -5786, -5773, -5792, -5787, -5788, -5856};

    /**
     * Each output char is encodedStrings[start + index] XOR key cut to 16 bits; start is inclusive
     * and end exclusive, so end - start chars are made.
     */
    static String decodeString(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encodedStrings[start + index] ^ key);
        }
        return new String(chars);
    }

    /** The version query, sent to the server that the setting HttpClientProvider.SERVER_OVERRIDE names. */
    static final String VERSION_URL = "http://localhost/version";

    /**
     * Asks the update server for the latest version through the app's HTTP client. The answer is stored for
     * Settings' upgrade item, then reaches the listener on okhttp's thread. The update server can't be had: with no
     * server named by the setting, nothing is asked.
     */
    public static void check(Context context, UpdateListener listener) {
        // The callback gets the application context, so a pending request holds no reference to a
        // shorter-lived Activity or Service context; a store is opened for each check.
        if (System.getProperty(HttpClientProvider.SERVER_OVERRIDE) != null) {
            App.getInstance().httpClient.get(VERSION_URL, new UpdateCheckCallback(listener, StoragePaths.openStore(), context.getApplicationContext()));
        }
    }

    /** For a caller that needs no answer: the result is only stored. */
    public static class StoreOnlyListener implements UpdateListener {
        @Override
        public void onLatest() { }

        @Override
        public void onUpdate(boolean force) { }

        @Override
        public void onError() { }

        @Override
        public void onDiscount() { }
    }

    /**
     * For each answered request, the shown callback ends with exactly one of onLatest, onUpdate or
     * onError. onDiscount is called only right after onLatest, when the Version's discount flag is
     * set.
     */
    public interface UpdateListener {
        void onLatest();

        void onUpdate(boolean force);

        void onError();

        void onDiscount();
    }

    /**
     * Wraps the caller's listener: each outcome first updates the PrefStore with apply, then
     * forwards, so readers of the store see the result no later than the listener does.
     */
    static final class UpdateResultHandler implements UpdateListener {

        private static short[] encodedStrings = {-8641, -8646, -8659, -8648, -8661, -8658, -8657, -1169, -1183, -1155, -1189, -1177, -1173, -1167, -1174, -1168, -2846, -2841, -2832, -2843, -2826, -2829, -2830, -8423, -8420, -8437, -8418, -8435, -8440, -8439, -8397, -8422, -8439, -8418, -8417, -8443, -8445, -8446, -4057, -4062, -4043, -4064, -4045, -4042, -4041, -4083, -4057, -4064, -4034, -4167, -4164, -4181, -4162, -4179, -4184, -4183, -4205, -4191, -4184, -4103, -7184, -7179, -7198, -7177, -7196, -7199, -7200, -7206, -7169, -7187, -7206, -7189, -7190, -7183, -7200, -7178, -8464, -8459, -8478, -8457, -8476, -8479, -8480, -8486, -8480, -8469, -8486, -8469, -8470, -8463, -8480, -8458, -109, -99, -127, -89, -101, -105, -115, -106, -116};

        private static String decodeString(int start, int end, int key) {
            char[] chars = new char[end - start];
            for (int index = 0; index < end - start; index++) {
                chars[index] = (char) (encodedStrings[start + index] ^ key);
            }
            return new String(chars);
        }

        private final PrefStore store;
        private final Version version;
        private final UpdateListener listener;

        private UpdateResultHandler(PrefStore store, Version version, UpdateListener listener) {
            this.store = store;
            this.version = version;
            this.listener = listener;
        }

        // package-visible entry point for the response callback
        UpdateResultHandler(PrefStore store, Version version, UpdateListener listener, byte marker) {
            this(store, version, listener);
        }

        @Override
        public final void onLatest() {
            // Writes false under one key and removes another key in a single apply, then forwards;
            // the discount call can only follow a latest-version result.
            store.putBoolean(decodeString(0, 7, -8630), false).remove(decodeString(7, 16, -1276)).apply();
            listener.onLatest();
            if (version.discount) {
                listener.onDiscount();
            }
        }

        @Override
        public final void onUpdate(boolean force) {
            // Stores true together with latest, url, md5 and both note strings from the Version,
            // and removes one key, all in one apply before the listener runs.
            store.putBoolean(decodeString(16, 23, -2921), true).putString(decodeString(23, 38, -8340), version.latest).putString(decodeString(38, 49, -4014), version.url).putString(decodeString(49, 60, -4148), version.md5).putString(decodeString(60, 76, -7291), version.zh_notes).putString(decodeString(76, 92, -8571), version.en_notes).remove(decodeString(92, 101, -8)).apply();
            listener.onUpdate(force);
        }

        @Override
        public final void onError() {
            // Nothing is written on error, so fields from an earlier update stay in the store.
            listener.onError();
        }

        @Override
        public final void onDiscount() { }
    }
}
