package com.torrorio.httpcanary.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.github.valrelia.netbare.http.HttpMethod;
import com.github.valrelia.netbare.http.packet.HttpHeader;
import com.torrorio.httpcanary.AppStartTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CurlImportTest {

    @Test
    public void aCurlCommandBecomesARequestAndAMalformedOneIsRefused() throws Exception {
        AppStartTest.start();
        CapturedRequest request = CurlCommandParser.parseCurl(
                "curl -X PUT -H 'X-Test: one' http://127.0.0.1:8080/items?id=7");
        assertEquals(HttpMethod.PUT, request.method);
        assertTrue(request.url, request.url.startsWith("http://127.0.0.1:8080/items"));
        boolean found = false;
        for (HttpHeader header : request.reqHeaders) {
            found |= header.name.equals("X-Test") && header.value.trim().equals("one");
        }
        assertTrue(found);

        assertThrows(CurlParseException.class, () -> CurlCommandParser.parseCurl("curl --no-such-option http://h/"));
    }

    @Test
    public void aUrlThatRepeatsItsHostKeepsItsWholePath() throws Exception {
        AppStartTest.start();
        CapturedRequest request = CurlCommandParser.parseCurl("curl http://a.test/go?to=http://a.test/x");
        String path = request.getRequestPath();
        assertTrue(path, path.endsWith("go?to=http://a.test/x"));
    }
}
