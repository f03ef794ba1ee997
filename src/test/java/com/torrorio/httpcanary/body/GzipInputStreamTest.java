package com.torrorio.httpcanary.body;

import static org.junit.Assert.assertEquals;

import com.torrorio.common.util.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class GzipInputStreamTest {

    @Test
    public void bodyCutShortGivesWhatWasInflatedBeforeTheCut() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 2000; i++) {
            text.append(i).append(' ');
        }
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped, true)) {
            gzip.write(text.toString().getBytes(StandardCharsets.US_ASCII));
            gzip.flush();
        }
        byte[] all = gzipped.toByteArray();
        // The gzip trailer and the end of the deflate stream are cut off.
        byte[] cut = Arrays.copyOf(all, all.length - 10);

        String read = new String(IoUtils.readBytes(new GzipInputStream(new ByteArrayInputStream(cut))),
                StandardCharsets.US_ASCII);

        assertEquals(text.toString(), read);
    }
}
