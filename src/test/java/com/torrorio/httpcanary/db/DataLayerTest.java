package com.torrorio.httpcanary.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.github.valrelia.netbare.http.HttpMethod;
import com.github.valrelia.netbare.http.HttpProtocol;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.AppStartTest;
import com.torrorio.httpcanary.model.HttpFilterOptions;
import com.torrorio.httpcanary.model.ServerFilterOptions;
import com.torrorio.httpcanary.ui.action.RewriteKeyValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data layer as App opens it: each job goes through the app's own DAOs on its database. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Test
    public void httpCaptureRecordSavesAndLoadsWithRequestAndResponse() {
        App app = AppStartTest.start();
        HttpCaptureRecord record = new HttpCaptureRecord("s1", HttpCaptureRecord.STATUS_COMPLETE, "app", "https://a.test/x",
                "a.test", "10.0.0.1", 443, 1000L, 25L, 200, "OK", true,
                Arrays.asList(new HttpCaptureRecord.Entry("Accept", "*/*")),
                Arrays.asList(new HttpCaptureRecord.Entry("Content-Type", "text/plain")),
                HttpMethod.POST, HttpProtocol.HTTP_1_1, HttpProtocol.HTTP_2, 12, 34, "/req", "/res");
        app.daoSession.getHttpCaptureRecordDao().insert(record);
        app.daoSession.clear();
        HttpCaptureRecord loaded = app.daoSession.getHttpCaptureRecordDao().load("s1");
        assertEquals(Arrays.asList("https://a.test/x", "a.test", "10.0.0.1", "OK", "/req", "/res"), Arrays.asList(
                loaded.getUrl(), loaded.getHost(), loaded.getRemoteIp(), loaded.getMessage(), loaded.getReqFilePath(),
                loaded.getResFilePath()));
        assertEquals(Arrays.asList(1, 443, 200, 12, 34), Arrays.asList(loaded.getStatus(), loaded.getRemotePort(),
                loaded.getCode(), loaded.getReqBodyOffset(), loaded.getResBodyOffset()));
        assertEquals(1000L, loaded.getTime());
        assertEquals(25L, loaded.getDuration());
        assertTrue(loaded.getInjected());
        assertEquals(HttpMethod.POST, loaded.getMethod());
        assertEquals(HttpProtocol.HTTP_1_1, loaded.getReqProtocol());
        assertEquals(HttpProtocol.HTTP_2, loaded.getResProtocol());
        assertEquals("*/*", loaded.getReqHeaders().get(0).value);
        assertEquals("Content-Type", loaded.getResHeaders().get(0).name);
    }

    @Test
    public void recordIsFavouritedAndUnfavourited() {
        App app = AppStartTest.start();
        FavoriteDao dao = app.daoSession.getFavoriteDao();
        dao.insert(new Favorite("s1", 0, 5L));
        app.daoSession.clear();
        assertEquals(5L, dao.load("s1").getTimestamp());
        dao.deleteByKey("s1");
        assertNull(dao.load("s1"));
    }

    @Test
    public void remarkIsAddedToARecord() {
        App app = AppStartTest.start();
        app.daoSession.getRemarkDao().insertOrReplace(new Remark("login call", "https://a.test/x", 7L));
        app.daoSession.clear();
        Remark remark = app.daoSession.getRemarkDao().load("https://a.test/x");
        assertEquals("login call", remark.getRemark());
        assertEquals(7L, remark.getTime());
    }

    @Test
    public void searchHistoryIsKept() {
        App app = AppStartTest.start();
        SearchHistoryDao dao = app.daoSession.getSearchHistoryDao();
        long id = dao.insert(new SearchHistory(null, "token", true, 9L));
        app.daoSession.clear();
        SearchHistory history = dao.load(id);
        assertEquals("token", history.getContent());
        assertTrue(history.getMatchCase());
        assertEquals(1, dao.count());
    }

    @Test
    public void filterLabelIsSavedWithItsOptions() {
        App app = AppStartTest.start();
        FilterLabel label = new FilterLabel();
        label.setName("api");
        label.setTimestamp(3L);
        label.setProtocol(1);
        ServerFilterOptions server = new ServerFilterOptions();
        server.hosts = new ArrayList<>(Collections.singletonList("a.test"));
        label.setServerFilterOptions(server);
        label.setHttpFilterOptions(HttpFilterOptions.errorOptions());
        long id = app.daoSession.getFilterLabelDao().insert(label);
        app.daoSession.clear();
        FilterLabel loaded = app.daoSession.getFilterLabelDao().load(id);
        assertEquals("api", loaded.getName());
        assertEquals(1, loaded.getProtocol());
        assertEquals(Collections.singletonList("a.test"), loaded.getServerFilterOptions().hosts);
        assertEquals(App.getLogger().toJson(HttpFilterOptions.errorOptions()),
                App.getLogger().toJson(loaded.getHttpFilterOptions()));
    }

    @Test
    public void sslHostMappingIsStored() {
        App app = AppStartTest.start();
        long id = app.daoSession.getSSLHostMappingDao().insert(new SSLHostMapping("a.test", "10.0.0.2"));
        app.daoSession.clear();
        SSLHostMapping mapping = app.daoSession.getSSLHostMappingDao().load(id);
        assertEquals("a.test", mapping.getHost());
        assertEquals("10.0.0.2", mapping.getIp());
    }

    @Test
    public void rewritePluginIsStoredWithKeyValuesAndRegulars() {
        App app = AppStartTest.start();
        HttpStaticInjector injector = new HttpStaticInjector();
        injector.setName("rewrite");
        injector.setSchema("https://a.test/*");
        injector.setReqHeaders(Arrays.asList(new RewriteKeyValue("X-Key", "v", RewriteKeyValue.TYPE_CUSTOM)));
        injector.setResBodyRegulars(Arrays.asList(new Regular(null, "r", "a+", "b", true)));
        long id = app.daoSession.getHttpStaticInjectorDao().insert(injector);
        app.daoSession.clear();
        HttpStaticInjector loaded = app.daoSession.getHttpStaticInjectorDao().load(id);
        assertEquals("https://a.test/*", loaded.getSchema());
        RewriteKeyValue header = loaded.getReqHeaders().get(0);
        assertEquals(Arrays.asList("X-Key", "v"), Arrays.asList(header.key, header.value));
        assertEquals(RewriteKeyValue.TYPE_CUSTOM, header.type);
        Regular regular = loaded.getResBodyRegulars().get(0);
        assertEquals(Arrays.asList("a+", "b"), Arrays.asList(regular.getMatch(), regular.getReplacement()));
        assertTrue(regular.getRegex());
        assertNull(loaded.getQueryParameters());
    }
}
