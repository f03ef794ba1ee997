package com.torrorio.httpcanary.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.github.valrelia.netbare.http.HttpMethod;
import com.github.valrelia.netbare.http.HttpProtocol;
import com.github.valrelia.netbare.http.HttpSession;
import com.github.valrelia.netbare.http.packet.Http1HeadersPacket;
import com.github.valrelia.netbare.http.packet.Http1Packet;
import com.github.valrelia.netbare.http.packet.Http1RequestLinePacket;
import com.github.valrelia.netbare.http.HttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The legacy plugin holds the request line back and sends it just before its header. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AbstractLegacyHttpPluginTest {

    private static final class Plain extends AbstractLegacyHttpPlugin {
        Plain() {
            super("plain");
        }

        @Override
        public String name() {
            return "plain";
        }
    }

    private static HttpRequest request(String id) {
        HttpSession session = new HttpSession();
        session.id = id;
        return new HttpRequest(session);
    }

    @Test
    public void requestLineIsSentWithItsHeaderOnce() {
        Plain plugin = new Plain();
        List<Http1Packet> sent = new ArrayList<>();
        HttpRequest request = request("1");
        Http1RequestLinePacket line = new Http1RequestLinePacket(HttpMethod.GET, HttpProtocol.HTTP_1_1, "/");
        Http1HeadersPacket header = new Http1HeadersPacket(new ArrayList<>());

        plugin.onRequestLineInject(request, line, (p, last) -> sent.add(p));
        assertEquals(0, sent.size());
        plugin.onRequestHeaderInject(request, header, (p, last) -> sent.add(p));
        assertEquals(2, sent.size());
        assertSame(line, sent.get(0));
        assertSame(header, sent.get(1));

        // The line was used up, so a second header finds none.
        try {
            plugin.onRequestHeaderInject(request, header, (p, last) -> sent.add(p));
            fail();
        } catch (Exception e) {
            assertEquals(IOException.class, e.getClass());
        }
    }
}
