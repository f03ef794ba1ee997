// Stand-in for the analytics service, which can't be had here: it records nothing.
package com.torrorio.httpcanary.analytics;

import android.os.Bundle;

public final class AnalyticsHelper {

    private AnalyticsHelper() {
    }

    public static void logEvent(String event) {
    }

    public static void logEventWithParams(String event, Bundle params) {
    }
}
