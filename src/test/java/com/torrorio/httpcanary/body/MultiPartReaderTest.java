package com.torrorio.httpcanary.body;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MultiPartReaderTest {

    @Test
    public void readsEachPartsHeadersAndDataUpToTheClosingBoundary() throws Exception {
        String body = "--xyz\r\nContent-Type: text/plain\r\n\r\nfirst\r\n-part\r\n"
                + "--xyz\r\nContent-Length: 3\r\n\r\nabc\r\n--xyz--\r\n";
        MultiPartReader reader = new MultiPartReader(
                new ByteArrayInputStream(body.getBytes(StandardCharsets.ISO_8859_1)), "xyz".getBytes(), (byte) 0);

        assertTrue(reader.startsWithBoundary());
        assertTrue(reader.nextPart());
        assertEquals("Content-Type: text/plain\r\n", reader.readPartHeaders());
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        reader.writePart(first);
        assertEquals("first\r\n-part", first.toString("ISO-8859-1"));
        assertTrue(reader.nextPart());
        assertEquals("Content-Length: 3\r\n", reader.readPartHeaders());
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        reader.writePart(second);
        assertEquals("abc", second.toString("ISO-8859-1"));
        assertFalse(reader.nextPart());
    }
}
