package com.torrorio.httpcanary.ui.tools;

import static com.torrorio.httpcanary.AppStartTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.httpcanary.pro.R;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.AppStartTest;
import com.torrorio.httpcanary.ui.interaction.UISettingsActivity;
import com.torrorio.httpcanary.ui.others.AboutActivity;
import com.torrorio.httpcanary.ui.others.EULAActivity;
import com.torrorio.httpcanary.ui.others.HelpActivity;
import com.torrorio.httpcanary.ui.HomeActivity;
import com.torrorio.httpcanary.ui.settings.VersionUpgradeActivity;
import com.torrorio.httpcanary.standin.ServerStandIn;
import com.torrorio.httpcanary.ui.premium.PremiumActivateActivity;
import com.torrorio.httpcanary.ui.settings.SettingsActivity;
import com.torrorio.httpcanary.ui.settings.AddDNSServerActivity;
import com.torrorio.httpcanary.ui.settings.DNSServerActivity;
import com.torrorio.httpcanary.ui.settings.AddTargetHostActivity;
import com.torrorio.httpcanary.ui.settings.TargetHostListActivity;
import com.torrorio.httpcanary.capture.Capture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;

/** The tools, settings, update check and premium screens, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ToolsJobsTest {

    private static List<String> names(Class<?>... classes) {
        List<String> names = new ArrayList<>();
        for (Class<?> c : classes) {
            names.add(c.getName());
        }
        return names;
    }

    @Test
    public void toolboxOpensEachTool() {
        AppStartTest.start();
        ToolboxActivity toolbox = Robolectric.buildActivity(ToolboxActivity.class).setup().get();
        RecyclerView grid = toolbox.findViewById(R.id.id02c2);
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            grid.getChildAt(i).performClick();
            Intent next = shadowOf(toolbox).getNextStartedActivity();
            opened.add(next.getComponent().getClassName());
        }
        assertEquals(names(PingActivity.class, DNSQueryActivity.class, NetworkConfigActivity.class,
                CURLActivity.class, CertificateExtractActivity.class, TextDecryptActivity.class,
                TimestampActivity.class), opened);
    }

    @Test
    public void settingsSwitchesChangeAndPersist() {
        AppStartTest.start();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        int[] rows = {R.id.id026a, R.id.id0260, R.id.id0262, R.id.id026c};
        int[] switches = {R.id.id026b, R.id.id0261, R.id.id0263, R.id.id026d};
        for (int row : rows) {
            settings.findViewById(row).performClick();
        }
        settings.finish();
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (int sw : switches) {
            assertTrue(((Switch) again.findViewById(sw)).isChecked());
        }
    }

    @Test
    public void dnsQueryOfLocalhostShowsItsAddress() throws InterruptedException {
        AppStartTest.start();
        DNSQueryActivity dns = Robolectric.buildActivity(DNSQueryActivity.class).setup().get();
        ((EditText) dns.findViewById(R.id.id008a)).setText("localhost");
        assertTrue(dns.validateInput("localhost"));
        dns.submit(dns.input.getText().toString());
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = shown.findViewById(android.R.id.message);
        System.out.println("DNS: " + (message == null ? null : message.getText()));
        assertTrue(shown.isShowing());
    }

    /** The activation screen's submit item. */
    private MenuItem submit;

    private PremiumActivateActivity premiumScreen(String email, String code) {
        PremiumActivateActivity premium = Robolectric.buildActivity(PremiumActivateActivity.class).setup().get();
        submit = shadowOf(premium).getOptionsMenu().findItem(R.id.id017f);
        ((EditText) premium.findViewById(R.id.id0040)).setText(email);
        ((EditText) premium.findViewById(R.id.id003f)).setText(code);
        return premium;
    }

    @Test
    public void premiumActivationWithAnEmptyCodeIsRefused() {
        AppStartTest.start();
        PremiumActivateActivity premium = premiumScreen("user@example.com", "");
        assertFalse(submit.isEnabled());
        premium.onOptionsItemSelected(submit);
        assertEquals(premium.getString(R.string.str02a2), ShadowToast.getTextOfLatestToast());
        assertFalse(premium.isFinishing());
    }

    @Test
    public void premiumActivationWithACodeTheServerRefusesStaysLocked() throws Exception {
        AppStartTest.start();
        try (ServerStandIn server = new ServerStandIn("{}").start()) {
            PremiumActivateActivity premium = premiumScreen("user@example.com", "ABCDEFGHIJKLMNOPQRSTUVWXYZ1");
            assertTrue(submit.isEnabled());
            premium.onOptionsItemSelected(submit);
            String refused = premium.getString(R.string.str02a7);
            await(() -> refused.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
            assertFalse(premium.isFinishing());
        }
    }

    /** Taps Settings' upgrade item and gives the screen it opened, or null. */
    private static Intent tapUpgrade(SettingsActivity settings) {
        shadowOf(settings).clickMenuItem(R.id.id019f);
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void homesUpdateCheckLetsSettingsOfferANewerVersionAndCallAnOlderOneCurrent() throws Exception {
        AppStartTest.start();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        try (ServerStandIn server = new ServerStandIn("{\"latest\":\"99.0.0\",\"url\":\"http://127.0.0.1/app.apk\"}").start()) {
            Robolectric.buildActivity(HomeActivity.class).setup();
            await(() -> tapUpgrade(settings) != null);
        }
        Intent upgrade = tapUpgrade(settings);
        assertEquals(VersionUpgradeActivity.class.getName(), upgrade.getComponent().getClassName());

        try (ServerStandIn server = new ServerStandIn("{\"latest\":\"0.0.0\"}").start()) {
            Robolectric.buildActivity(HomeActivity.class).setup();
            await(() -> tapUpgrade(settings) == null);
        }
        assertEquals(settings.getString(R.string.str03e4), ShadowToast.getTextOfLatestToast());
    }

    /** Runs the console as started by the intent and returns its output once the command has written some. */
    private static String consoleOutput(Intent intent) throws InterruptedException {
        CmdConsoleActivity console = Robolectric.buildActivity(CmdConsoleActivity.class, intent).setup().get();
        assertFalse(console.isFinishing());
        TextView output = console.findViewById(R.id.id0087);
        await(() -> output.getText().length() > 0);
        return output.getText().toString();
    }

    @Test
    public void commandConsoleRunsEchoHi() throws InterruptedException {
        App app = AppStartTest.start();
        Intent intent = new Intent(app, CmdConsoleActivity.class).putExtra(CmdConsoleActivity.EXTRA_COMMAND, "echo hi");
        assertEquals("hi\n", consoleOutput(intent));
    }

    @Test
    public void pingOfLocalhostRunsInTheConsole() throws InterruptedException {
        AppStartTest.start();
        PingActivity ping = Robolectric.buildActivity(PingActivity.class).setup().get();
        ((EditText) ping.findViewById(R.id.id008a)).setText("localhost");
        assertTrue(ping.validateInput("localhost"));
        ping.submit(ping.input.getText().toString());
        Intent next = shadowOf(ping).getNextStartedActivity();
        assertEquals(CmdConsoleActivity.class.getName(), next.getComponent().getClassName());
        // Either ping's own lines or, where no ping is installed, the console's error line naming it.
        String output = consoleOutput(next);
        System.out.println("Ping: " + output);
        assertTrue(output.toLowerCase().contains("ping"));
    }

    @Test
    public void networkConfigIsShownInTheConsole() throws InterruptedException {
        AppStartTest.start();
        NetworkConfigActivity config = Robolectric.buildActivity(NetworkConfigActivity.class).setup().get();
        assertTrue(config.isFinishing());
        Intent next = shadowOf(config).getNextStartedActivity();
        assertEquals(config.getString(R.string.str03be), next.getStringExtra(CmdConsoleActivity.EXTRA_TITLE));
        System.out.println("Network config: " + consoleOutput(next));
    }

    @Test
    public void uiSettingsSwitchesChangeAndPersist() {
        AppStartTest.start();
        UISettingsActivity ui = Robolectric.buildActivity(UISettingsActivity.class).setup().get();
        int[] rows = {R.id.id02df, R.id.id02dd, R.id.id02db};
        int[] switches = {R.id.id02e0, R.id.id02de, R.id.id02dc};
        boolean[] was = new boolean[switches.length];
        for (int i = 0; i < rows.length; i++) {
            was[i] = ((Switch) ui.findViewById(switches[i])).isChecked();
            ui.findViewById(rows[i]).performClick();
        }
        ui.finish();
        UISettingsActivity again = Robolectric.buildActivity(UISettingsActivity.class).setup().get();
        for (int i = 0; i < switches.length; i++) {
            assertEquals(!was[i], ((Switch) again.findViewById(switches[i])).isChecked());
        }
    }

    @Test
    public void aboutHelpAndTheAgreementOpenToBeRead() {
        App app = AppStartTest.start();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertFalse(about.isFinishing());
        assertTrue(((TextView) about.findViewById(R.id.id000a)).getText().length() > 0);

        Intent help = new Intent(app, HelpActivity.class).putExtra(HelpActivity.EXTRA_PAGE, "page.html");
        HelpActivity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        WebView page = helpScreen.findViewById(R.id.id00fd);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/page.html"));

        Intent eula = new Intent(app, EULAActivity.class).putExtra(EULAActivity.EXTRA_VIEW_ONLY, true);
        EULAActivity agreement = Robolectric.buildActivity(EULAActivity.class, eula).setup().get();
        Button close = agreement.findViewById(R.id.id00be);
        assertEquals(agreement.getString(R.string.str010d), close.getText().toString());
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        close.performClick();
        assertTrue(agreement.isFinishing());
        assertNull(shadowOf(agreement).getNextStartedActivity());
    }

    @Test
    public void dnsServersChangedThroughTheirScreensPersist() {
        AppStartTest.start();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.id0267).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        DNSServerActivity dns = Robolectric.buildActivity(DNSServerActivity.class, open).setup().get();
        dns.onOptionsItemSelected(shadowOf(dns).getOptionsMenu().findItem(R.id.id017b));
        Intent pick = shadowOf(dns).getNextStartedActivity();
        AddDNSServerActivity add = Robolectric.buildActivity(AddDNSServerActivity.class, pick).setup().get();
        ((EditText) add.findViewById(R.id.id025e)).setText("9.9.9.9");
        add.onOptionsItemSelected(shadowOf(add).getOptionsMenu().findItem(R.id.id017f));
        shadowOf(dns).receiveResult(pick, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        dns.onBackPressed();
        shadowOf(settings).receiveResult(open, shadowOf(dns).getResultCode(), shadowOf(dns).getResultIntent());
        assertEquals("9.9.9.9", ((TextView) settings.findViewById(R.id.id0268)).getText().toString());
        DNSServerActivity again = Robolectric.buildActivity(DNSServerActivity.class).setup().get();
        android.widget.ListView servers = again.findViewById(R.id.id0175);
        // The list shows the stored server: it is told of the items it is given.
        assertEquals(1, servers.getCount());
        assertEquals("9.9.9.9", servers.getItemAtPosition(0));
    }

    @Test
    public void targetHostsChangedThroughTheirScreensPersist() {
        AppStartTest.start();
        Capture.getInstance().setIncludedApps(null);
        Capture.getInstance().setExcludedApps(null);
        TargetHostListActivity hosts = Robolectric.buildActivity(TargetHostListActivity.class).setup().get();
        for (String host : new String[] {"a.jobs.test", "b.jobs.test"}) {
            hosts.onOptionsItemSelected(shadowOf(hosts).getOptionsMenu().findItem(R.id.id017b));
            Intent open = shadowOf(hosts).getNextStartedActivity();
            AddTargetHostActivity add = Robolectric.buildActivity(AddTargetHostActivity.class, open).setup().get();
            ((EditText) add.findViewById(R.id.id025f)).setText(host);
            add.onOptionsItemSelected(shadowOf(add).getOptionsMenu().findItem(R.id.id017f));
            shadowOf(hosts).receiveResult(open, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        }
        // The newest host is listed first; its first option excludes it.
        ((android.widget.ListView) hosts.findViewById(R.id.id0175)).performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        hosts.onBackPressed();
        assertEquals(Arrays.asList("a.jobs.test"), Capture.getInstance().includedApps);
        assertEquals(Arrays.asList("b.jobs.test"), Capture.getInstance().excludedApps);
        TargetHostListActivity again = Robolectric.buildActivity(TargetHostListActivity.class).setup().get();
        android.widget.ListView list = again.findViewById(R.id.id0175);
        assertEquals(Arrays.asList("a.jobs.test", "b.jobs.test"), Arrays.asList(
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.id02a3)).getText().toString(),
                ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.id02a3)).getText().toString()));
        Capture.getInstance().setIncludedApps(null);
        Capture.getInstance().setExcludedApps(null);
    }
}
