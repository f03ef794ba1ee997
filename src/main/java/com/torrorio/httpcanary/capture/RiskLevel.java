package com.torrorio.httpcanary.capture;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * How likely the HTTPS traffic of an app can be decrypted with a user-installed certificate.
 */
public enum RiskLevel {

    /** The app trusts user certificates: the device or its target SDK is below Android N. */
    GREEN,
    /** The app targets N or later but is debuggable, so its debug settings may trust them. */
    YELLOW,
    /** The app targets N or later and trusts only system certificates. */
    RED;

    /**
     * Null when the package is not installed.
     */
    public static RiskLevel getLevel(Context context, String packageName) {
        final ApplicationInfo info;
        try {
            info = context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || info.targetSdkVersion < Build.VERSION_CODES.N) {
            return GREEN;
        }
        if ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return YELLOW;
        }
        return RED;
    }
}
