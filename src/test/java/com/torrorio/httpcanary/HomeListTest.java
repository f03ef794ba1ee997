package com.torrorio.httpcanary;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.github.valrelia.netbare.http.HttpMethod;
import com.httpcanary.pro.R;
import com.torrorio.httpcanary.capture.Capture;
import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The home list: records the capture engine hands on, filtered, sorted, searched and cleared. */
@RunWith(RobolectricTestRunner.class)
public class HomeListTest {

    /** A record as the engine builds it, handed on as a request and then as its response. */
    static HttpCaptureRecord capture(String sessionId, long time, HttpMethod method, String url, String host, String ip, int port) {
        HttpCaptureRecord record = new HttpCaptureRecord();
        record.setSessionId(sessionId);
        record.setTime(time);
        record.setMethod(method);
        record.setUrl(url);
        record.setHost(host);
        record.setRemoteIp(ip);
        record.setRemotePort(port);
        Capture.getInstance().onRequestCaptured(record);
        record.setCode(200);
        Capture.getInstance().onResponseCaptured(record);
        ShadowLooper.idleMainLooper();
        return record;
    }

    static HomeActivity homeWithRecords() {
        AppStartTest.start();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        long now = System.currentTimeMillis();
        capture("a", now - 3000, HttpMethod.GET, "http://one.test/a", "one.test", "127.0.0.1", 80);
        capture("b", now - 1000, HttpMethod.POST, "http://two.test/b", "two.test", "127.0.0.2", 8080);
        capture("c", now - 2000, HttpMethod.GET, "http://two.test/c", "two.test", "127.0.0.2", 8080);
        return home;
    }

    static List<String> shown(HomeActivity home) {
        ListView list = home.findViewById(R.id.home_list);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((HttpCaptureRecord) list.getAdapter().getItem(i)).getSessionId());
        }
        return ids;
    }

    @Test
    public void theListShowsCapturedRecords() {
        HomeActivity home = homeWithRecords();
        assertEquals(List.of("c", "b", "a"), shown(home));
    }
}
