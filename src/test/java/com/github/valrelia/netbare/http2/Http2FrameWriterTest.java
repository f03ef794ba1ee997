package com.github.valrelia.netbare.http2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.SparseArray;

import com.github.valrelia.netbare.connection.Http2Connection;
import com.github.valrelia.netbare.http.Http2Request;
import com.github.valrelia.netbare.http.Http2Response;
import com.github.valrelia.netbare.http.Http2Stream;
import com.github.valrelia.netbare.http.Http2StreamContext;
import com.github.valrelia.netbare.http.HttpMethod;
import com.github.valrelia.netbare.http.HttpProtocol;
import com.github.valrelia.netbare.http.packet.BufferPacket;
import com.github.valrelia.netbare.http.packet.HeadersPacket;
import com.github.valrelia.netbare.http.packet.HttpHeader;
import com.github.valrelia.netbare.http.packet.RequestLinePacket;
import com.github.valrelia.netbare.http.packet.StatusLinePacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Frames written by Http2FrameWriter, read back per RFC 7540 (frame layout) and RFC 7541 (HPACK). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class Http2FrameWriterTest {

    private final ByteArrayOutputStream wire = new ByteArrayOutputStream();
    private final Http2Connection connection = new Http2Connection("example.test", 8443, true);
    private final Http2Stream stream = new Http2Stream();
    private final Http2StreamContext context = new Http2StreamContext(connection, stream);
    private final Http2Request request = new Http2Request(context, wire);
    private final Http2FrameWriter writer;

    public Http2FrameWriterTest() {
        SparseArray<Http2Stream> streams = new SparseArray<>();
        streams.put(3, stream);
        writer = new Http2FrameWriter(connection, streams);
    }

    @Test
    public void requestBecomesHeadersAndDataFrames() throws Exception {
        writer.encode(request, new RequestLinePacket(HttpMethod.POST, "/upload?q=1", HttpProtocol.HTTP_1_1));
        writer.encode(request, new HeadersPacket(Arrays.asList(new HttpHeader("Host", "api.example.test"),
                new HttpHeader("Connection", "keep-alive"), new HttpHeader("X-Trace", "7"))));
        context.streamFlags.requestEndStream = true;
        writer.encode(request, new BufferPacket(ByteBuffer.wrap("hello".getBytes(StandardCharsets.UTF_8))));
        writer.onSettings(null);
        writer.onPing(null);

        ByteBuffer in = ByteBuffer.wrap(wire.toByteArray());
        byte[] block = readFrame(in, 1, 0x4, 3);
        assertEquals(Arrays.asList(
                Hpack.STATIC_TABLE[1].name, "POST",
                Hpack.STATIC_TABLE[0].name, "api.example.test",
                Hpack.STATIC_TABLE[5].name, Hpack.STATIC_TABLE[6].value,
                Hpack.STATIC_TABLE[3].name, "/upload?q=1",
                "x-trace", "7"), decodeHpack(block));
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), readFrame(in, 0, 0x1, 3));
        assertEquals("settings and ping write nothing", 0, in.remaining());
    }

    @Test
    public void largeHeaderBlockContinuesAndAuthorityFallsBack() throws Exception {
        writer.requestFrameSize = 16;
        context.streamFlags.requestEndStream = true;
        char[] longValue = new char[40];
        Arrays.fill(longValue, 'v');
        writer.encode(request, new RequestLinePacket(HttpMethod.GET, "/", HttpProtocol.HTTP_1_1));
        writer.encode(request, new HeadersPacket(Arrays.asList(new HttpHeader("X-Long", new String(longValue)))));

        ByteBuffer in = ByteBuffer.wrap(wire.toByteArray());
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        block.write(readFrame(in, 1, 0x1, 3));
        while (in.remaining() > 0) {
            int flags = in.get(in.position() + 4);
            byte[] payload = readFrame(in, 9, flags, 3);
            assertEquals("only the last CONTINUATION ends headers", in.remaining() == 0 ? 0x4 : 0, flags);
            block.write(payload);
        }
        List<String> fields = decodeHpack(block.toByteArray());
        assertEquals("example.test:8443", fields.get(3));
        assertEquals(new String(longValue), fields.get(fields.size() - 1));
    }

    @Test
    public void statusWithReasonSendsOnlyTheCode() throws Exception {
        Http2Response response = new Http2Response(context, wire);
        writer.encode(response, new StatusLinePacket(HttpProtocol.HTTP_2, 404, "Not Found"));
        writer.encode(response, new HeadersPacket(Arrays.asList(new HttpHeader("X-Trace", "7"))));

        byte[] block = readFrame(ByteBuffer.wrap(wire.toByteArray()), 1, 0x4, 3);
        assertEquals(Arrays.asList(":status", "404", "x-trace", "7"), decodeHpack(block));
    }

    // Reads one frame header (24-bit length, type, flags, 31-bit stream id), checks it and returns the payload.
    private static byte[] readFrame(ByteBuffer in, int type, int flags, int streamId) {
        int length = (in.get() & 0xFF) << 16 | (in.get() & 0xFF) << 8 | (in.get() & 0xFF);
        assertEquals(type, in.get());
        assertEquals(flags, in.get());
        assertEquals(streamId, in.getInt() & 0x7FFFFFFF);
        byte[] payload = new byte[length];
        in.get(payload);
        return payload;
    }

    // Decodes an HPACK block without Huffman strings into name, value, name, value, ...
    private static List<String> decodeHpack(byte[] block) {
        ByteBuffer in = ByteBuffer.wrap(block);
        List<String[]> dynamic = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        while (in.hasRemaining()) {
            int first = in.get(in.position()) & 0xFF;
            String[] field;
            if ((first & 0x80) != 0) {
                field = entry(dynamic, readInt(in, 7));
            } else {
                assertEquals("literal with incremental indexing", 0x40, first & 0xC0);
                int nameIndex = readInt(in, 6);
                String name = nameIndex == 0 ? readString(in) : entry(dynamic, nameIndex)[0];
                field = new String[]{name, readString(in)};
                dynamic.add(0, field);
            }
            fields.add(field[0]);
            fields.add(field[1]);
        }
        return fields;
    }

    private static String[] entry(List<String[]> dynamic, int index) {
        if (index <= Hpack.STATIC_TABLE.length) {
            return new String[]{Hpack.STATIC_TABLE[index - 1].name, Hpack.STATIC_TABLE[index - 1].value};
        }
        return dynamic.get(index - Hpack.STATIC_TABLE.length - 1);
    }

    private static int readInt(ByteBuffer in, int prefixBits) {
        int max = (1 << prefixBits) - 1;
        int value = in.get() & max;
        if (value < max) return value;
        for (int shift = 0; ; shift += 7) {
            int b = in.get() & 0xFF;
            value += (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    private static String readString(ByteBuffer in) {
        assertEquals("no Huffman coding", 0, in.get(in.position()) & 0x80);
        byte[] bytes = new byte[readInt(in, 7)];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
