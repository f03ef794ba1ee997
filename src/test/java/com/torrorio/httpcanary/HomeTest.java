package com.torrorio.httpcanary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.httpcanary.pro.R;
import com.torrorio.httpcanary.capture.Capture;
import com.torrorio.httpcanary.ui.HomeActivity;
import com.torrorio.httpcanary.ui.SplashActivity;
import com.torrorio.httpcanary.ui.foreplay.ForeplayActivity;
import com.torrorio.httpcanary.ui.foreplay.WelcomeActivity;
import com.torrorio.httpcanary.ui.others.EULAActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static Class<?> next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : AppStartTest.classOf(intent);
    }

    @Test
    public void theFirstRunScreensLeadToHomeAndTheLauncherThenOpensHome() throws InterruptedException {
        AppStartTest.start();
        Activity eula = AppStartTest.launch(SplashActivity.class);
        assertEquals(EULAActivity.class, eula.getClass());
        // The accept button comes on after the reading time.
        assertFalse(eula.findViewById(R.id.id00be).isEnabled());
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertTrue(eula.findViewById(R.id.id00be).isEnabled());
        eula.findViewById(R.id.id00be).performClick();
        Intent setup = shadowOf(eula).getNextStartedActivity();
        assertEquals(ForeplayActivity.class.getName(), setup.getComponent().getClassName());

        // The setup steps: the VPN permission, the CA's install, then the shell install, which root refuses.
        Activity foreplay = Robolectric.buildActivity(ForeplayActivity.class, setup).setup().get();
        for (int step = 0; step < 2; step++) {
            foreplay.findViewById(android.R.id.button1).performClick();
            shadowOf(foreplay).receiveResult(shadowOf(foreplay).getNextStartedActivity(), Activity.RESULT_OK, null);
            ShadowLooper.idleMainLooper();
        }
        foreplay.findViewById(R.id.id00f0).performClick();
        AppStartTest.await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(foreplay.getString(R.string.str0179),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().onBackPressed();
        // Back in the setup steps asks before leaving them.
        foreplay.onBackPressed();
        AlertDialog leave = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(leave.isShowing());
        leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, shadowOf(foreplay).getNextStartedActivity())
                .setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(HomeActivity.class, next(welcome));

        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(HomeActivity.class, AppStartTest.launch(SplashActivity.class).getClass());
    }

    @Test
    public void homeStartsAndStopsTheCapture() {
        AppStartTest.start();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.home_capture);
        // The user grants the VPN permission the screen asks for.
        Intent ask = shadowOf(home).getNextStartedActivity();
        shadowOf(home).receiveResult(ask, Activity.RESULT_OK, null);
        assertTrue(Capture.getInstance().vpnConfig.enabled);
        Intent service = shadowOf(home).getNextStartedService();
        assertEquals(AppService.class.getName(), service.getComponent().getClassName());

        shadowOf(home).clickMenuItem(R.id.home_capture);
        assertFalse(Capture.getInstance().vpnConfig.enabled);
        assertEquals(AppService.class.getName(), shadowOf(home).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aSetupStepDoneIsKeptWhenTheScreenIsRecreated() {
        AppStartTest.start();
        org.robolectric.android.controller.ActivityController<ForeplayActivity> controller =
                Robolectric.buildActivity(ForeplayActivity.class).setup();
        Activity foreplay = controller.get();
        foreplay.findViewById(android.R.id.button1).performClick();
        shadowOf(foreplay).receiveResult(shadowOf(foreplay).getNextStartedActivity(), Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals(foreplay.getString(R.string.str0175), foreplay.getTitle().toString());
        // A rotation keeps the user on the step they reached.
        Activity again = controller.recreate().get();
        assertEquals(again.getString(R.string.str0175), again.getTitle().toString());
    }

    @Test
    public void theDrawerOpensAboutWithItsText() throws Exception {
        AppStartTest.start();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Activity about = AppStartTest.openFromDrawer(home, R.string.home_about);
        assertFalse(about.isFinishing());
        assertTrue(((android.widget.TextView) about.findViewById(R.id.id000a)).getText().length() > 0);
    }
}
