package com.github.valrelia.netbare;

import android.util.Log;

/**
 * The capture engine's log.
 */
public final class ufc73_2 {

	private static final String TAG = "NetBare";

	private ufc73_2() {
	}

	/** Logs an error the engine caught and went on from. */
	public static void ﱰ(Throwable e) {
		Log.e(TAG, "", e);
	}
}
