package com.torrorio.httpcanary.body;

import static org.junit.Assert.assertEquals;

import com.github.valrelia.netbare.http.packet.HttpHeader;
import com.torrorio.httpcanary.model.ContentInfo;
import com.torrorio.common.util.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class EncodedBodyInputStreamTest {

    @Test
    public void chunkedGzipBodyIsDecodedAfterTheHeaderOffset() throws Exception {
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped)) {
            gzip.write("hello, body".getBytes(StandardCharsets.UTF_8));
        }
        byte[] data = gzipped.toByteArray();
        int half = data.length / 2;
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write("HEAD".getBytes(StandardCharsets.ISO_8859_1));
        file.write((Integer.toHexString(half) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        file.write(data, 0, half);
        file.write(("\r\n" + Integer.toHexString(data.length - half) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        file.write(data, half, data.length - half);
        file.write("\r\n0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        ContentInfo info = ContentInfo.parse(HttpHeader.parse("Transfer-Encoding: chunked\r\nContent-Encoding: gzip\r\n"));

        byte[] body = IoUtils.readBytes(new EncodedBodyInputStream(new ByteArrayInputStream(file.toByteArray()), info, 4));

        assertEquals("hello, body", new String(body, StandardCharsets.UTF_8));
    }

    @Test
    public void chunkedBodyWithATrailerIsReadToItsEnd() throws Exception {
        byte[] file = "5\r\nhello\r\n0\r\nExpires: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        ContentInfo info = ContentInfo.parse(HttpHeader.parse("Transfer-Encoding: chunked\r\n"));

        byte[] body = IoUtils.readBytes(new EncodedBodyInputStream(new ByteArrayInputStream(file), info, 0));

        assertEquals("hello", new String(body, StandardCharsets.UTF_8));
    }
}
