package com.torrorio.httpcanary.base;

import androidx.fragment.app.FragmentActivity;

/**
 * Runs a callback once the storage permissions are held, requesting them through PermissionFragment.
 */
public final class PermissionHelper {

    public interface Callback extends PermissionFragment.PermissionCallback {
    }

    private PermissionHelper() {
    }

    public static void requestStoragePermission(FragmentActivity activity, Callback callback) {
        PermissionFragment.request(activity, callback);
    }
}
