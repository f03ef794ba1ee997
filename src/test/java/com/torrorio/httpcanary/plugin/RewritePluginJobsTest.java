package com.torrorio.httpcanary.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.github.valrelia.netbare.http.HttpMethod;
import com.github.valrelia.netbare.http.HttpProtocol;
import com.github.valrelia.netbare.http.HttpSession;
import com.github.valrelia.netbare.http.packet.HttpHeader;
import com.github.valrelia.netbare.http.packet.Http1HeadersPacket;
import com.github.valrelia.netbare.http.packet.Http1Packet;
import com.github.valrelia.netbare.http.packet.Http1StatusLinePacket;
import com.github.valrelia.netbare.http.HttpRequest;
import com.github.valrelia.netbare.http.HttpResponse;
import com.httpcanary.pro.R;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.AppStartTest;
import com.torrorio.httpcanary.HomeListTest;
import com.torrorio.httpcanary.capture.Capture;
import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.db.Plugin;
import com.torrorio.httpcanary.ui.action.RewritePluginCreateActivity;
import com.torrorio.httpcanary.ui.action.RewritePluginNameActivity;
import com.torrorio.httpcanary.ui.action.RewritePluginRenameActivity;
import com.torrorio.httpcanary.ui.HomeActivity;
import com.torrorio.httpcanary.ui.editor.HttpEditorHeaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The rewrite plugin jobs, from a captured record on home; the plugin's hooks are driven as the HTTP pipeline
 * would. It is renamed and deleted on the plugins screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RewritePluginJobsTest {

    private static void save(Activity screen, int itemId) {
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(itemId));
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses the plugins screen's first row and picks the action with that label. */
    private static void pick(Activity plugins, int action) {
        ListView list = plugins.findViewById(android.R.id.list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ListView actions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < actions.getCount(); i++) {
            if (plugins.getString(action).equals(actions.getItemAtPosition(i))) {
                actions.performItemClick(null, i, i);
            }
        }
    }

    private static Intent header(String name, String value) {
        return new Intent().putExtra(HttpEditorHeaderActivity.EXTRA_NAME, name).putExtra(HttpEditorHeaderActivity.EXTRA_VALUE, value);
    }

    private static AbstractHttpPlugin attached(String name) {
        for (InterceptPlugin plugin : PluginManager.Holder.getInstance().getAttachedHandlers()) {
            if (plugin.name().equals(name)) {
                return (AbstractHttpPlugin) plugin;
            }
        }
        return null;
    }

    private static String sentHeader(List<Http1Packet> sent) {
        for (Http1Packet packet : sent) {
            if (packet instanceof Http1HeadersPacket) {
                return ((Http1HeadersPacket) packet).getHeader("X-Rule");
            }
        }
        return null;
    }

    @Test
    public void aRewritePluginIsCreatedRewritesAnExchangeIsRenamedAndDeleted() throws Exception {
        App app = AppStartTest.start();
        String url = "http://127.0.0.1:8080/api?x=1";
        HttpCaptureRecord record = new HttpCaptureRecord("s1", HttpCaptureRecord.STATUS_COMPLETE, "app", url,
                "127.0.0.1", "127.0.0.1", 8080, 1000L, 5L, 200, "OK", false,
                new ArrayList<>(List.of(new HttpCaptureRecord.Entry("Host", "127.0.0.1"))),
                new ArrayList<>(List.of(new HttpCaptureRecord.Entry("Content-Type", "text/plain"))),
                HttpMethod.GET, HttpProtocol.HTTP_1_1, HttpProtocol.HTTP_1_1, 0, 0, null, null);

        // Create from the record's menu on home: name the plugin, then give the request and the response a header each.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Capture.getInstance().onRequestCaptured(record);
        ShadowLooper.idleMainLooper();
        HomeListTest.recordAction(home, 0, R.string.home_rewrite);
        RewritePluginNameActivity naming = (RewritePluginNameActivity) HomeListTest.open(home);
        ((EditText) naming.findViewById(R.id.id022c)).setText("Rule");
        save(naming, R.id.id018e);
        Intent next = shadowOf(naming).getNextStartedActivity();
        RewritePluginCreateActivity create = Robolectric.buildActivity(RewritePluginCreateActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        List<Fragment> editors = create.getSupportFragmentManager().getFragments();
        assertEquals(2, editors.size());
        editors.get(0).onActivityResult(768, Activity.RESULT_OK, header("X-Rule", "req"));
        editors.get(1).onActivityResult(768, Activity.RESULT_OK, header("X-Rule", "res"));
        save(create, R.id.id0183);
        AbstractHttpPlugin plugin = attached("Rule");
        assertNotNull(plugin);
        // Backing out of the dialog that tells of the new plugin closes the screen.
        ShadowDialog.getLatestDialog().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(create.isFinishing());

        // Rewrite: an exchange under the rule's URL passes the plugin's hooks as the pipeline hands them on.
        HttpSession session = new HttpSession();
        session.id = "e1";
        session.url = url;
        session.method = HttpMethod.GET;
        session.reqHeaders = new ArrayList<>(List.of(new HttpHeader("Host", "127.0.0.1")));
        List<Http1Packet> sent = new ArrayList<>();
        plugin.onRequestHeaderInject(new HttpRequest(session), new Http1HeadersPacket(session.reqHeaders), (p, last) -> sent.add(p));
        assertEquals("req", sentHeader(sent));
        sent.clear();
        HttpResponse response = new HttpResponse(session);
        plugin.onResponseStatusInject(response, new Http1StatusLinePacket(HttpProtocol.HTTP_1_1, 200, "OK"), (p, last) -> sent.add(p));
        plugin.onResponseHeaderInject(response, new Http1HeadersPacket(new ArrayList<>(List.of(new HttpHeader("Content-Length", "0")))),
                (p, last) -> sent.add(p));
        assertEquals("res", sentHeader(sent));

        // Rename, from home's plugins screen: the plugin and its rule move to the new name together.
        Activity plugins = AppStartTest.openFromDrawer(home, R.string.plugins);
        pick(plugins, R.string.plugins_rename);
        Intent renaming = shadowOf(plugins).getNextStartedActivity();
        RewritePluginRenameActivity rename = Robolectric.buildActivity(RewritePluginRenameActivity.class, renaming).setup().get();
        ((EditText) rename.findViewById(R.id.id022c)).setText("Rule2");
        save(rename, R.id.id017f);
        shadowOf(plugins).receiveResult(renaming, shadowOf(rename).getResultCode(), null);
        assertEquals("Rule2", ((ListView) plugins.findViewById(android.R.id.list)).getItemAtPosition(0));
        List<Plugin> stored = app.daoSession.getPluginDao().loadAll();
        assertEquals(1, stored.size());
        assertEquals("Rule2", stored.get(0).getName());
        assertEquals("Rule2", app.daoSession.getHttpStaticInjectorDao().loadAll().get(0).getName());

        // Delete: the plugin is detached and gone, and its rule goes with it.
        pick(plugins, R.string.plugins_delete);
        assertEquals(0, app.daoSession.getPluginDao().count());
        assertEquals(0, app.daoSession.getHttpStaticInjectorDao().loadAll().size());
        assertEquals(null, attached("Rule"));
    }
}
