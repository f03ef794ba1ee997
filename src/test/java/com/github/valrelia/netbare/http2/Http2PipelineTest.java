package com.github.valrelia.netbare.http2;

import static org.junit.Assert.assertEquals;

import com.github.valrelia.netbare.http.HttpInterceptor;
import com.github.valrelia.netbare.http.HttpResponse;
import com.github.valrelia.netbare.http.HttpResponseChain;
import com.github.valrelia.netbare.http.packet.Http1HeadersPacket;
import com.github.valrelia.netbare.http.packet.Http1Packet;
import com.github.valrelia.netbare.http.packet.Http1BodyPacket;
import com.github.valrelia.netbare.interceptor.ChainPacket;
import com.github.valrelia.netbare.interceptor.Request;
import com.github.valrelia.netbare.interceptor.Response;
import com.github.valrelia.netbare.ip.Protocol;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

public class Http2PipelineTest {

	@Test
	public void responseFramesReachTheInterceptorsAsStatusHeadersAndBody() throws Exception {
		byte[] block = new Hpack.HpackEncoder().encode(Arrays.asList(
				new Hpack.HpackHeader(":status", "200"),
				new Hpack.HpackHeader("content-type", "text/plain")));
		byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		frames.write(frame(1, 0x4, block));
		frames.write(frame(0, 0x1, body));

		StringBuilder seen = new StringBuilder();
		HttpInterceptor recorder = new HttpInterceptor() {
			@Override
			public void intercept(com.github.valrelia.netbare.interceptor.RequestChain request, ChainPacket packet) {
			}

			@Override
			public void intercept(com.github.valrelia.netbare.interceptor.ResponseChain unit, ChainPacket packet) {
				HttpResponseChain chain = (HttpResponseChain) unit;
				HttpResponse response = chain.getResponse();
				if (packet instanceof Http1HeadersPacket) {
					seen.append(response.session.code).append(' ').append(((Http1HeadersPacket) packet).getHeader("Content-Type"));
				} else if (packet instanceof Http1BodyPacket) {
					ByteBuffer bytes = ((Http1BodyPacket) packet).buffer();
					seen.append(' ').append(StandardCharsets.UTF_8.decode(bytes));
				}
				chain.proceed((Http1Packet) packet);
			}

			@Override
			public void onRequestFinished(Request request) {
			}

			@Override
			public void onResponseFinished(Response response) {
			}
		};
		Http2Pipeline pipeline = new Http2PipelineFactory(Collections.singletonList(() -> recorder))
				.create(com.github.valrelia.netbare.net.ConnectionInfo.create(Protocol.TCP, "10.0.0.1", 443, "s1"));
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		byte[] all = frames.toByteArray();
		// Split inside the HEADERS frame, so the frames are put together across reads.
		pipeline.process((Response) null, ByteBuffer.wrap(all, 0, 5), buffer -> sink.write(buffer.array(), buffer.position(), buffer.remaining()));
		pipeline.process((Response) null, ByteBuffer.wrap(all, 5, all.length - 5), buffer -> sink.write(buffer.array(), buffer.position(), buffer.remaining()));

		assertEquals("200 text/plain hello", seen.toString());
		byte[] out = sink.toByteArray();
		// The DATA frame goes on unchanged: length 5, type 0, END_STREAM, stream 3, the body.
		assertEquals(Arrays.toString(frame(0, 0x1, body)),
				Arrays.toString(Arrays.copyOfRange(out, out.length - 14, out.length)));
	}

	@Test
	public void requestKeepsThePrefaceAndReencodesTheHeadersTheInterceptorsChanged() throws Exception {
		byte[] block = new Hpack.HpackEncoder().encode(Arrays.asList(
				new Hpack.HpackHeader(":method", "POST"),
				new Hpack.HpackHeader(":path", "/up"),
				new Hpack.HpackHeader(":scheme", "https"),
				new Hpack.HpackHeader(":authority", "example.org"),
				new Hpack.HpackHeader("x-drop", "1")));
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		head.write(Http2Constants.constantBytes);
		head.write(frame(1, 0x4, block));
		byte[] dataHeader = Arrays.copyOf(frame(0, 0x1, new byte[3]), 9);
		head.write(dataHeader);

		StringBuilder url = new StringBuilder();
		HttpInterceptor dropper = new HttpInterceptor() {
			@Override
			public void intercept(com.github.valrelia.netbare.interceptor.RequestChain unit, ChainPacket packet) {
				com.github.valrelia.netbare.http.HttpRequestChain chain = (com.github.valrelia.netbare.http.HttpRequestChain) unit;
				if (packet instanceof Http1HeadersPacket) {
					url.append(chain.getRequest().getUrl());
					((Http1HeadersPacket) packet).edit().remove("x-drop");
				}
				chain.proceed((Http1Packet) packet);
			}

			@Override
			public void intercept(com.github.valrelia.netbare.interceptor.ResponseChain unit, ChainPacket packet) {
			}

			@Override
			public void onRequestFinished(Request request) {
			}

			@Override
			public void onResponseFinished(Response response) {
			}
		};
		Http2Pipeline pipeline = new Http2PipelineFactory(Collections.singletonList(() -> dropper))
				.create(com.github.valrelia.netbare.net.ConnectionInfo.create(Protocol.TCP, "10.0.0.1", 443, "s1"));
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		com.github.valrelia.netbare.io.ByteSink write =
				buffer -> sink.write(buffer.array(), buffer.position(), buffer.remaining());
		pipeline.process((Request) null, ByteBuffer.wrap(head.toByteArray()), write);
		pipeline.process((Request) null, ByteBuffer.wrap("abc".getBytes(StandardCharsets.UTF_8)), write);

		assertEquals("https://example.org/up", url.toString());
		byte[] out = sink.toByteArray();
		int preface = Http2Constants.constantBytes.length;
		assertEquals(new String(Http2Constants.constantBytes, StandardCharsets.ISO_8859_1),
				new String(out, 0, preface, StandardCharsets.ISO_8859_1));
		int length = (out[preface + 1] & 0xff) << 8 | (out[preface + 2] & 0xff);
		okio.Buffer source = new okio.Buffer().write(out, preface + 9, length);
		okhttp3.internal.http2.Hpack.Reader reader = new okhttp3.internal.http2.Hpack.Reader(source, 4096);
		reader.readHeaders();
		assertEquals("[:method: POST, :path: /up, :scheme: https, :authority: example.org]",
				reader.getAndResetHeaderList().toString());
		assertEquals("abc", new String(out, preface + 9 + length + 9, 3, StandardCharsets.UTF_8));
	}

	@Test
	public void anInterimResponseGoesOnAndTheFinalStatusReachesTheInterceptors() throws Exception {
		Hpack.HpackEncoder encoder = new Hpack.HpackEncoder();
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		frames.write(frame(1, 0x4, encoder.encode(Arrays.asList(new Hpack.HpackHeader(":status", "103")))));
		frames.write(frame(1, 0x5, encoder.encode(Arrays.asList(new Hpack.HpackHeader(":status", "200")))));

		StringBuilder seen = new StringBuilder();
		HttpInterceptor recorder = new HttpInterceptor() {
			@Override
			public void intercept(com.github.valrelia.netbare.interceptor.RequestChain request, ChainPacket packet) {
			}

			@Override
			public void intercept(com.github.valrelia.netbare.interceptor.ResponseChain unit, ChainPacket packet) {
				if (packet instanceof Http1HeadersPacket) {
					seen.append(((HttpResponseChain) unit).getResponse().session.code);
				}
				((HttpResponseChain) unit).proceed((Http1Packet) packet);
			}

			@Override
			public void onRequestFinished(Request request) {
			}

			@Override
			public void onResponseFinished(Response response) {
			}
		};
		Http2Pipeline pipeline = new Http2PipelineFactory(Collections.singletonList(() -> recorder))
				.create(com.github.valrelia.netbare.net.ConnectionInfo.create(Protocol.TCP, "10.0.0.1", 443, "s1"));
		pipeline.process((Response) null, ByteBuffer.wrap(frames.toByteArray()), buffer -> { });

		assertEquals("200", seen.toString());
	}

	private static byte[] frame(int type, int flags, byte[] payload) {
		ByteBuffer frame = ByteBuffer.allocate(9 + payload.length);
		frame.put((byte) 0).putShort((short) payload.length).put((byte) type).put((byte) flags).putInt(3).put(payload);
		return frame.array();
	}
}
