package com.torrorio.httpcanary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import com.httpcanary.pro.R;
import com.torrorio.httpcanary.ui.HomeActivity;
import com.torrorio.httpcanary.ui.SplashActivity;
import com.torrorio.httpcanary.ui.others.EULAActivity;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: App as Android creates it, then the launcher. Run alone it reports the screen the launcher leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * App as installed on a device: the package carries BuildConfig's version name and an (empty) native library
     * directory, and App's start runs again with them (Robolectric's package has neither, so its first run stopped
     * at the version check).
     */
    public static App start() {
        App app = (App) RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = BuildConfig.VERSION_NAME;
        File nativeLibraryDir = new File(app.getApplicationInfo().dataDir, "lib");
        nativeLibraryDir.mkdirs();
        app.getApplicationInfo().nativeLibraryDir = nativeLibraryDir.getPath();
        app.onCreate();
        ShadowLooper.idleMainLooper();
        return app;
    }

    /** Follows the launcher to the screen it opens, as the user sees it. */
    public static Activity launch(Class<? extends Activity> screen) {
        Activity launcher = Robolectric.buildActivity(screen).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        return next == null ? launcher : Robolectric.buildActivity(classOf(next), next).setup().get();
    }

    /** Opens the screen of home's drawer entry with that label, as the user picks it. */
    public static Activity openFromDrawer(Activity home, int label) {
        ListView navigation = home.findViewById(R.id.home_navigation);
        int position = Arrays.asList(home.getResources().getStringArray(R.array.home_navigation)).indexOf(home.getString(label));
        navigation.performItemClick(null, position, position);
        Intent next = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(classOf(next), next).setup().get();
    }

    /** Waits (up to 5 s) until what a background task does is seen on the main looper, and asserts it was. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void appStartsAndTheFirstRunLeadsToTheAgreement() {
        App app = start();
        assertNotNull(app.daoSession);
        assertNotNull(app.sslConfig);
        assertNotNull(app.httpClient);
        Activity screen = launch(SplashActivity.class);
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        assertEquals(EULAActivity.class, screen.getClass());
    }
}
