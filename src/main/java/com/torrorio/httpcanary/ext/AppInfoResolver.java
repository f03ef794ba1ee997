package com.torrorio.httpcanary.ext;

/**
 * The sources of requests that the app sends itself (repeat, compose, URL, cURL import). A
 * captured record of such a request carries getApp() as its app, and the capture list shows the
 * source's own icon and label for it. Each source stands for a uid of its own that no installed
 * app has; the session of such a request carries it.
 */
public enum AppInfoResolver {

    REPEAT("repeat", -2),
    COMPOSE("compose", -3),
    URL("url", -4),
    CURL("curl", -5);

    private final String app;
    private final int uid;

    AppInfoResolver(String app, int uid) {
        this.app = app;
        this.uid = uid;
    }

    public String getApp() {
        return app;
    }

    /**
     * The uid of the source whose app is given; -1 when the app is none of them.
     */
    public static int findUidByApp(String app) {
        for (AppInfoResolver source : values()) {
            if (source.app.equals(app)) {
                return source.uid;
            }
        }
        return -1;
    }

    /**
     * True for the uid of one of these sources, so capture filters let the app's own requests
     * through.
     */
    public static boolean contains(int uid) {
        for (AppInfoResolver source : values()) {
            if (source.uid == uid) {
                return true;
            }
        }
        return false;
    }
}
