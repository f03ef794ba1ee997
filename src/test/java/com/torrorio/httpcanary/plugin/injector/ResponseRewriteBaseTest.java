package com.torrorio.httpcanary.plugin.injector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.github.valrelia.netbare.http.HttpProtocol;
import com.github.valrelia.netbare.http.HttpSession;
import com.github.valrelia.netbare.http.packet.HttpHeader;
import com.github.valrelia.netbare.http.packet.Http1HeadersPacket;
import com.github.valrelia.netbare.http.packet.Http1Packet;
import com.github.valrelia.netbare.http.packet.Http1BodyPacket;
import com.github.valrelia.netbare.http.packet.Http1StatusLinePacket;
import com.github.valrelia.netbare.http.HttpResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A rewrite rule's status line replaces the response's code and reason. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResponseRewriteBaseTest {

    private static final class Rule extends ResponseRewriteBase {
        Rule(String statusLine) {
            super(statusLine, null);
        }

        @Override
        public void release() {
        }
    }

    @Test
    public void statusLineOfTheRuleReplacesCodeAndReason() {
        final Http1StatusLinePacket line = new Http1StatusLinePacket(HttpProtocol.HTTP_1_1, 200, "OK");
        final Http1StatusLinePacket rewritten = new Rule("404 Not Found").applyStatusRewrite(line);
        assertEquals(404, rewritten.code);
        assertEquals("Not Found", rewritten.reason);
        assertEquals(200, line.code);
    }

    @Test
    public void anUnparsableCodeOrABareCodeLeavesTheLine() {
        final Http1StatusLinePacket line = new Http1StatusLinePacket(HttpProtocol.HTTP_1_1, 200, "OK");
        assertSame(line, new Rule("abc Teapot").applyStatusRewrite(line));
        assertSame(line, new Rule("404").applyStatusRewrite(line));
    }

    @Test
    public void anEmptyChunkedTextResponseIsStillSentOn() {
        HttpSession session = new HttpSession();
        session.id = "r1";
        session.code = 200;
        session.resHeaders = new ArrayList<>(List.of(new HttpHeader("Content-Type", "text/plain"),
                new HttpHeader("Transfer-Encoding", "chunked")));
        ResponseRewriter rewriter = new ResponseRewriter(null, null, Collections.emptyList());
        List<Http1Packet> sent = new ArrayList<>();
        HttpResponse response = new HttpResponse(session);
        rewriter.onResponseHeader(response, new Http1HeadersPacket(session.resHeaders), (p, last) -> sent.add(p));
        rewriter.onResponseBody(response, new Http1BodyPacket("0\r\n\r\n".getBytes()), (p, last) -> sent.add(p));
        assertEquals(2, sent.size());
    }
}
