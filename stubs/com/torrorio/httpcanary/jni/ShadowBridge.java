// Stand-in for the app's native library, which can't be had here: Robolectric shadows of the native methods
// of jni.Bridge that the app's code needs answered. Capture start and stop run the app's VPN service, where
// the Java capture engine works; every licence question is answered "not licensed".
package com.torrorio.httpcanary.jni;

import android.content.Context;
import android.content.Intent;

import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.AppService;
import com.torrorio.httpcanary.capture.Capture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

@Implements(Bridge.class)
public class ShadowBridge {

    @Implementation
    protected static Cont random() {
        return new NotLicensed();
    }

    @Implementation
    protected static void start(Context context, Capture capture) {
        context.startService(new Intent(context, AppService.class));
    }

    @Implementation
    protected static void stop(Context context, Capture capture) {
        context.stopService(new Intent(context, AppService.class));
    }

    /**
     * App loads the native library in its static block. Shadowing App makes Robolectric instrument that class
     * alone, so the load is a no-op, while the app's other classes (AppService, whose name starts the same) keep
     * the real clock, as on a device.
     */
    @Implements(App.class)
    public static final class ShadowApp extends ShadowApplication {
    }

    /** The licence state the native library would report for a copy with no valid licence. */
    static final class NotLicensed extends Cont {

        @Override
        public boolean a(Context context) {
            return false;
        }

        @Override
        public long l(Context context) {
            return 0;
        }

        @Override
        public boolean z(Context context) {
            return false;
        }
    }
}
