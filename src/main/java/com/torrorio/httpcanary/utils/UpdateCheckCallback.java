/*
 * Turns the update server's answer into one outcome for an UpdateChecker.UpdateListener. onSuccess
 * reads a Version from the response and saves its text form in the PrefStore. It then compares the
 * Version's three-part latest value with the installed version name. onFailure logs the error and
 * runs the same comparison on a Version parsed from JSON read from the store, if there is one.
 * Outcomes pass through an UpdateChecker.UpdateResultHandler, which writes to the store before
 * forwarding. When no Version is available, the listener gets onError directly.
 */
package com.torrorio.httpcanary.utils;

import android.content.Context;
import android.text.TextUtils;

import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.model.Version;
import com.torrorio.common.util.IntParser;
import com.torrorio.common.util.PackageUtils;
import com.torrorio.common.util.PrefStore;
import com.torrorio.common.net.ResponseCallback;
import com.torrorio.common.net.ResponseWrapper;

public final class UpdateCheckCallback extends ResponseCallback {
    private static short[] encodedStrings = {-665, -670, -651, -672, -653, -650, -649, -691, -655, -643, -644, -652, -645, -651, -691, -655, -653, -655, -646, -649, -738, -741, -756, -743, -758, -753, -754, -716, -760, -764, -763, -755, -766, -756, -716, -760, -758, -760, -765, -754};

    /**
     * Gets onError directly only when no usable Version exists; every other outcome reaches it
     * through UpdateResultHandler.
     */
    final UpdateChecker.UpdateListener listener;
    final PrefStore prefStore;
    final Context context;

    /**
     * Builds end - start chars, each being encodedStrings[start + index] XOR key cut to 16 bits;
     * start is inclusive and end exclusive. Both calls in this class produce preference keys.
     */
    private static String decodeString(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encodedStrings[start + index] ^ key);
        }
        return new String(chars);
    }

    public UpdateCheckCallback(UpdateChecker.UpdateListener updateListener, PrefStore prefStore, Context context) {
        this.listener = updateListener;
        this.prefStore = prefStore;
        this.context = context;
    }

    @Override
    public final void onSuccess(ResponseWrapper responseWrapper) {
        Version version = responseWrapper.get(Version.class);
        // A null Version, or one without a latest value, ends the check with onError before
        // anything is stored.
        if (version == null || version.latest == null) {
            this.listener.onError();
            return;
        }
        // The text is saved before any comparison, so it is kept even when a later step ends in
        // onError.
        this.prefStore.putString(decodeString(0, 20, -750), version.toString()).commit();
        // The byte argument only selects the package-visible constructor; its value is ignored.
        UpdateChecker.UpdateResultHandler updateResultHandler = new UpdateChecker.UpdateResultHandler(this.prefStore, version, this.listener, (byte) 0);
        // A latest string of length zero goes to the handler's onError, which forwards it without
        // writing to the store.
        if (TextUtils.isEmpty(version.latest)) {
            updateResultHandler.onError();
            return;
        }
        String versionName = PackageUtils.getVersionName(this.context);
        if (TextUtils.isEmpty(versionName)) {
            updateResultHandler.onError();
            return;
        }
        // Both strings must split into exactly three parts by the separators from
        // UpdateChecker.decodeString; a two- or four-part value ends in onError.
        String[] latestParts = version.latest.split(UpdateChecker.decodeString(0, 2, -6472));
        String[] currentParts = versionName.split(UpdateChecker.decodeString(2, 4, -8842));
        if (latestParts.length != 3 || currentParts.length != 3) {
            updateResultHandler.onError();
            return;
        }
        // Of the installed patch part, only the text before the first separator from
        // UpdateChecker.decodeString(4, 5, ...) is kept, so a suffix there doesn't stop parsing;
        // with no separator the whole part is kept.
        String value = currentParts[2].split(UpdateChecker.decodeString(4, 5, -6132))[0];
        currentParts[2] = value;
        // -1 is the fallback value, so a -1 in any of the six slots is treated as unparsable and
        // ends in onError.
        int major = IntParser.parseInt(latestParts[0], -1);
        int minor = IntParser.parseInt(latestParts[1], -1);
        int patch = IntParser.parseInt(latestParts[2], -1);
        if (major == -1 || minor == -1 || patch == -1) {
            updateResultHandler.onError();
            return;
        }
        int currentMajor = IntParser.parseInt(currentParts[0], -1);
        int currentMinor = IntParser.parseInt(currentParts[1], -1);
        int currentPatch = IntParser.parseInt(value, -1);
        if (currentMajor == -1 || currentMinor == -1 || currentPatch == -1) {
            updateResultHandler.onError();
            return;
        }
        // Stays false unless the marker case or the minimum-version test below sets it.
        boolean force = false;
        // The else branch forces an update when the installed name contains the marker from
        // UpdateChecker.decodeString(5, 6, ...) and all three numbers equal latest; any other case
        // runs the ordering test.
        if (!versionName.contains(UpdateChecker.decodeString(5, 6, -2843)) || currentMajor != major || currentMinor != minor || currentPatch != patch) {
            String minVersion;
            // installed version is not older than the latest one
            if (currentMajor > major || ((currentMajor == major && currentMinor > minor) || (currentMajor == major && currentMinor == minor && currentPatch >= patch))) {
                updateResultHandler.onLatest();
                return;
            }
            // Reached only when installed is older than latest, e.g. latest parts 2, 5, 1 against
            // installed 2, 4, 9 (equal majors, 4 < 5). A min that is empty, not three parts or
            // unparsable leaves force false.
            value = version.min;
            if (!TextUtils.isEmpty(value)) {
                minVersion = value;
                String[] minParts = minVersion.split(UpdateChecker.decodeString(6, 8, -5468));
                if (minParts.length == 3) {
                    major = IntParser.parseInt(minParts[0], -1);
                    minor = IntParser.parseInt(minParts[1], -1);
                    patch = IntParser.parseInt(minParts[2], -1);
                    if (!(major == -1 || minor == -1 || patch == -1)) {
                        // installed version is below the minimum supported one
                        if (currentMajor <= major && ((currentMajor != major || currentMinor <= minor) && (currentMajor != major || currentMinor != minor || currentPatch < patch))) {
                            // Min parts 2, 5, 0 against installed 2, 4, 9 reach this line because
                            // 4 < 5. Min 2, 4, 9 does not, since the last clause needs 9 < 9, so
                            // an installed version equal to min is never forced.
                            Logger.warn(UpdateChecker.decodeString(8, 22, -5887));
                            force = true;
                        }
                    }
                }
            }
        } else {
            force = true;
        }
        // Each older-than-latest path and the marker path end here, and the handler writes the
        // update fields before the listener receives force.
        updateResultHandler.onUpdate(force);
    }

    @Override
    public final void onFailure(Throwable error) {
        Logger.logError(error);
        // With no saved text, or text that doesn't parse to a Version, control falls through to
        // the plain onError at the end.
        String text = this.prefStore.getString(decodeString(20, 40, -661));
        if (!TextUtils.isEmpty(text)) {
            Version version = App.getLogger().fromJson(text, Version.class);
            if (version != null) {
                UpdateChecker.UpdateResultHandler updateResultHandler = new UpdateChecker.UpdateResultHandler(this.prefStore, version, this.listener, (byte) 0);
                // The steps below repeat onSuccess's comparison on the saved Version but don't
                // save its text again; a change to the version rules must be made in both methods.
                if (TextUtils.isEmpty(version.latest)) {
                    updateResultHandler.onError();
                    return;
                }
                text = PackageUtils.getVersionName(this.context);
                if (TextUtils.isEmpty(text)) {
                    updateResultHandler.onError();
                    return;
                }
                String[] latestParts = version.latest.split(UpdateChecker.decodeString(0, 2, -6472));
                String[] currentParts = text.split(UpdateChecker.decodeString(2, 4, -8842));
                if (latestParts.length != 3 || currentParts.length != 3) {
                    updateResultHandler.onError();
                    return;
                }
                String[] patchParts = currentParts[2].split(UpdateChecker.decodeString(4, 5, -6132));
                boolean force = false;
                currentParts[2] = patchParts[0];
                int major = IntParser.parseInt(latestParts[0], -1);
                int minor = IntParser.parseInt(latestParts[1], -1);
                int patch = IntParser.parseInt(latestParts[2], -1);
                if (major == -1 || minor == -1 || patch == -1) {
                    updateResultHandler.onError();
                    return;
                }
                int currentMajor = IntParser.parseInt(currentParts[0], -1);
                int currentMinor = IntParser.parseInt(currentParts[1], -1);
                int currentPatch = IntParser.parseInt(currentParts[2], -1);
                if (currentMajor == -1 || currentMinor == -1 || currentPatch == -1) {
                    updateResultHandler.onError();
                    return;
                }
                // Same marker rule as in onSuccess: a name containing the marker and equal to
                // latest forces the update.
                if (!text.contains(UpdateChecker.decodeString(5, 6, -2843)) || currentMajor != major || currentMinor != minor || currentPatch != patch) {
                    String value;
                    // installed version is not older than the latest one
                    if (currentMajor > major || ((currentMajor == major && currentMinor > minor) || (currentMajor == major && currentMinor == minor && currentPatch >= patch))) {
                        updateResultHandler.onLatest();
                        return;
                    }
                    value = version.min;
                    if (!TextUtils.isEmpty(value)) {
                        String minVersion = value;
                        String[] minParts = minVersion.split(UpdateChecker.decodeString(6, 8, -5468));
                        if (minParts.length == 3) {
                            major = IntParser.parseInt(minParts[0], -1);
                            minor = IntParser.parseInt(minParts[1], -1);
                            patch = IntParser.parseInt(minParts[2], -1);
                            if (!(major == -1 || minor == -1 || patch == -1)) {
                                // installed version is below the minimum supported one
                                if (currentMajor <= major && ((currentMajor != major || currentMinor <= minor) && (currentMajor != major || currentMinor != minor || currentPatch < patch))) {
                                    Logger.warn(UpdateChecker.decodeString(8, 22, -5887));
                                    force = true;
                                }
                            }
                        }
                    }
                } else {
                    force = true;
                }
                updateResultHandler.onUpdate(force);
                // Returning here keeps the final onError for the case where no saved Version could
                // be used.
                return;
            }
        }
        this.listener.onError();
    }
}
