package com.torrorio.httpcanary.plugin.injector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.github.valrelia.netbare.http.HttpProtocol;
import com.github.valrelia.netbare.http.packet.ufc74;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
        final ufc74 line = new ufc74(HttpProtocol.HTTP_1_1, 200, "OK");
        final ufc74 rewritten = new Rule("404 Not Found").applyStatusRewrite(line);
        assertEquals(404, rewritten.ﱱ);
        assertEquals("Not Found", rewritten.ﱲ);
        assertEquals(200, line.ﱱ);
    }

    @Test
    public void unparsableCodeLeavesTheLine() {
        final ufc74 line = new ufc74(HttpProtocol.HTTP_1_1, 200, "OK");
        assertSame(line, new Rule("abc Teapot").applyStatusRewrite(line));
    }
}
