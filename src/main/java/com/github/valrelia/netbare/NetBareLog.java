package com.github.valrelia.netbare;

import android.util.Log;

/**
 * The capture engine's log.
 */
public final class NetBareLog {

	private static final String TAG = "NetBare";

	private NetBareLog() {
	}

	/** Logs an error the engine caught and went on from. */
	public static void error(Throwable e) {
		Log.e(TAG, "", e);
	}
}
