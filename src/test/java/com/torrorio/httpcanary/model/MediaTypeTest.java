package com.torrorio.httpcanary.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A Content-Type header value leads to its MimeType, whatever its case and parameters. */
public class MediaTypeTest {

    @Test
    public void contentTypeGivesMimeType() {
        assertEquals(MimeType.JSON, MediaType.parse("Application/JSON; charset=utf-8").mimeType());
        assertEquals(MimeType.UNKNOWN, MediaType.parse("application/x-unheard-of").mimeType());
    }
}
