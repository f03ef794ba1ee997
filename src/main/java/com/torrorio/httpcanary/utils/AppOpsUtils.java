/*
 * Decides whether a feature gated by an app-op may be used. It needs API 26 or later, a system
 * feature reported by PackageManager, a stored preference that defaults to true, and an app-op
 * check for this app's uid and package. The && chain short-circuits in that order, so the store
 * and AppOpsManager are never touched when an earlier condition fails.
 */
package com.torrorio.httpcanary.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import com.torrorio.httpcanary.storage.StoragePaths;

public final class AppOpsUtils {
    private static short[] encoded = {-6045, -6036, -6042, -6032, -6035, -6037, -6042, -6100, -6031, -6035, -6044, -6026,
            -6027, -6045, -6032, -6041, -6100, -6030, -6037, -6047, -6026, -6025, -6032, -6041, -6051, -6037, -6036,
            -6051, -6030, -6037, -6047, -6026, -6025, -6032, -6041, -3917, -3931, -3916, -3916, -3927, -3922, -3929,
            -3917, -3937, -3913, -3927, -3922, -3932, -3921, -3913, -3937, -3923, -3921, -3932, -3931, -1758, -1741,
            -1741, -1748, -1741, -1744, -5482, -5479, -5485, -5499, -5480, -5474, -5485, -5427, -5497, -5474, -5484,
            -5501, -5502, -5499, -5486, -5464, -5474, -5479, -5464, -5497, -5474, -5484, -5501, -5502, -5499, -5486};

    // XOR-decodes a slice of the encoded table
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int j = 0; j < end - start; j++) {
            chars[j] = (char) (encoded[start + j] ^ key);
        }
        return new String(chars);
    }

    public static boolean hasSystemFeature2(Context context) {
        // The SDK check comes first, so PackageManager is not queried below API 26.
        return Build.VERSION.SDK_INT >= 26 &&
                context.getPackageManager()
                        .hasSystemFeature(decode(0, 35, -6142));
    }

    public static boolean isAllowedByUser(Context context) {
        return hasSystemFeature2(context)
                && StoragePaths.openStore()
                .getBoolean(decode(35, 55, -3904), true) && isAppOpAllowed(context);
    }

    public static boolean isAppOpAllowed(Context context) {
        // getSystemService may return null; the null check on the next line turns that into false.
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(decode(55, 61, -1725));
        // checkOpNoThrow returns a mode instead of throwing. Only 0 (AppOpsManager.MODE_ALLOWED)
        // passes, so ignored, errored and default modes all give false. The repeated SDK check
        // makes a direct call on older devices return false.
        return appOpsManager != null && Build.VERSION.SDK_INT >= 26 && appOpsManager.checkOpNoThrow(decode(61, 87, -5385), Process.myUid(), context.getPackageName()) == 0;
    }
}
