package com.torrorio.httpcanary.base;

import android.os.Process;

/**
 * Ends the app's own process; called where an integrity or licence check fails.
 */
public final class ProcessCleaner {

    private ProcessCleaner() {
    }

    public static void clean() {
        Process.killProcess(Process.myPid());
    }
}
