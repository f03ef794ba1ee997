package com.torrorio.httpcanary.ui.content;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcelable;

import com.github.valrelia.netbare.http.HttpMethod;
import com.github.valrelia.netbare.http.HttpProtocol;
import com.httpcanary.pro.R;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.AppStartTest;
import com.torrorio.httpcanary.db.HttpCaptureRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HttpRecordDetailTest {

    @Test
    public void aCapturedHttpRecordOpensWithItsPages() {
        App app = AppStartTest.start();
        HttpCaptureRecord record = new HttpCaptureRecord("s1", HttpCaptureRecord.STATUS_COMPLETE, "app", "http://a.test/x",
                "a.test", "127.0.0.1", 80, 1000L, 25L, 200, "OK", false,
                Arrays.asList(new HttpCaptureRecord.Entry("Accept", "*/*")),
                Arrays.asList(new HttpCaptureRecord.Entry("Content-Type", "text/plain")),
                HttpMethod.GET, HttpProtocol.HTTP_1_1, HttpProtocol.HTTP_1_1, 0, 0, null, null);
        app.daoSession.getHttpCaptureRecordDao().insert(record);
        Intent intent = new Intent(app, HttpContentActivity.class)
                .putExtra(HttpContentActivity.EXTRA_RECORD, (Parcelable) record);
        HttpContentActivity screen = Robolectric.buildActivity(HttpContentActivity.class, intent).setup().get();
        assertFalse(screen.isFinishing());
        assertNotNull(screen.findViewById(R.id.id014a));
    }

    @Test
    public void theRequestLineKeepsAUrlThatRepeatsItsOwnPrefix() {
        HttpCaptureRecord record = new HttpCaptureRecord("s2", HttpCaptureRecord.STATUS_COMPLETE, "app",
                "http://a.test/go?to=http://a.test/x", "a.test", "127.0.0.1", 80, 1000L, 25L, 200, "OK", false,
                null, null, HttpMethod.GET, HttpProtocol.HTTP_1_1, HttpProtocol.HTTP_1_1, 0, 0, null, null);
        String line = record.getRequestLine();
        assertTrue(line, line.contains("/go?to=http://a.test/x"));
    }
}
