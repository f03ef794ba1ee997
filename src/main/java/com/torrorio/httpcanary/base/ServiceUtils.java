package com.torrorio.httpcanary.base;

import android.content.Context;

import com.torrorio.httpcanary.AppService;

/**
 * Tells whether the capture service is running, which sending a request through the engine needs.
 */
public final class ServiceUtils {

    private ServiceUtils() {
    }

    public static boolean isServiceRunning(Context context) {
        return AppService.isRunning();
    }
}
