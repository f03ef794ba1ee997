package com.github.valrelia.netbare.http2;

import com.github.valrelia.netbare.http.HttpMethod;
import com.github.valrelia.netbare.http.HttpProtocol;
import com.github.valrelia.netbare.http.HttpSession;
import com.github.valrelia.netbare.http.HttpInterceptor;
import com.github.valrelia.netbare.http.HttpRequest;
import com.github.valrelia.netbare.http.HttpRequestChain;
import com.github.valrelia.netbare.http.HttpResponse;
import com.github.valrelia.netbare.http.HttpResponseChain;
import com.github.valrelia.netbare.http.packet.HttpHeader;
import com.github.valrelia.netbare.http.packet.Http1HeadersPacket;
import com.github.valrelia.netbare.http.packet.Http1Packet;
import com.github.valrelia.netbare.http.packet.Http1BodyPacket;
import com.github.valrelia.netbare.http.packet.Http1RequestLinePacket;
import com.github.valrelia.netbare.http.packet.Http1StatusLinePacket;
import com.github.valrelia.netbare.interceptor.Request;
import com.github.valrelia.netbare.interceptor.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import okhttp3.internal.http2.Header;
import okhttp3.internal.http2.Hpack;

/**
 * The HTTP/2 pipeline of one connection. Raw bytes of each direction are cut into frames. The
 * header block of a stream's HEADERS (and CONTINUATION) frames is HPACK-decoded into a start line
 * and a header block, its DATA frames into pieces of body; the stream's {@link HttpSession} is
 * filled from them, and each packet runs through the interceptors ({@link HttpRequestChain} for the request,
 * {@link HttpResponseChain} for the response) like in the HTTP/1 pipeline. What comes out of the chain is
 * framed again (the header block HPACK-encoded anew) and goes to the sink; other frames go to
 * the sink as they are.
 */
public class Http2Pipeline {

	private static final int HEADER_LENGTH = 9;
	private static final int MAX_FRAME_SIZE = 16384;
	private static final int END_STREAM = 0x1;
	private static final int END_HEADERS = 0x4;
	private static final int PADDED = 0x8;
	private static final int PRIORITY = 0x20;

	private final com.github.valrelia.netbare.net.ConnectionInfo connection;
	private final List<HttpInterceptor> interceptors;
	/** The exchange of each stream, by stream id, in the order the streams were seen. */
	private final Map<Integer, Exchange> exchanges = new LinkedHashMap<>();
	private final Side requestSide = new Side(true);
	private final Side responseSide = new Side(false);

	Http2Pipeline(com.github.valrelia.netbare.net.ConnectionInfo connection, List<HttpInterceptor> interceptors) {
		this.connection = connection;
		this.interceptors = interceptors;
	}

	/** Takes request bytes; what the interceptors let through goes to sink, framed. */
	public void process(Request unused, ByteBuffer buffer, com.github.valrelia.netbare.io.ByteSink sink)
			throws IOException {
		requestSide.take(buffer, sink);
	}

	/** Takes response bytes; what the interceptors let through goes to sink, framed. */
	public void process(Response unused, ByteBuffer buffer, com.github.valrelia.netbare.io.ByteSink sink)
			throws IOException {
		responseSide.take(buffer, sink);
	}

	/** The requests have ended: each interceptor is told, for each stream. */
	public void onRequestFinished(Request unused) {
		for (Exchange exchange : streams()) {
			exchange.session.reqFinished = true;
			for (HttpInterceptor interceptor : interceptors) {
				interceptor.onRequestFinished(exchange.request);
			}
		}
	}

	/** The responses have ended: each interceptor is told, for each stream. */
	public void onResponseFinished(Response unused) {
		for (Exchange exchange : streams()) {
			exchange.session.resFinished = true;
			for (HttpInterceptor interceptor : interceptors) {
				interceptor.onResponseFinished(exchange.response);
			}
		}
	}

	// As in the HTTP/1 pipeline, the interceptors hear of the end even when no stream was seen.
	private Collection<Exchange> streams() {
		if (exchanges.isEmpty()) {
			exchange(0);
		}
		return new ArrayList<>(exchanges.values());
	}

	private Exchange exchange(int streamId) {
		Exchange exchange = exchanges.get(streamId);
		if (exchange == null) {
			exchange = new Exchange(streamId);
			exchanges.put(streamId, exchange);
		}
		return exchange;
	}

	/**
	 * Runs a chain whose end writes to sink; a write failure inside the chain comes out as the
	 * IOException it was.
	 */
	private static void run(Consumer<Consumer<Http1Packet>> chain, ThrowingConsumer end) throws IOException {
		try {
			chain.accept(packet -> {
				try {
					end.accept(packet);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
		} catch (UncheckedIOException e) {
			throw e.getCause();
		}
	}

	private interface ThrowingConsumer {
		void accept(Http1Packet packet) throws IOException;
	}

	/** Writes one frame; a header block longer than a frame goes on in CONTINUATION frames. */
	private static void writeFrame(com.github.valrelia.netbare.io.ByteSink sink, int type, int flags,
			int streamId, byte[] payload) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		boolean block = type == FrameType.HEADERS.get() || type == FrameType.PUSH_PROMISE.get();
		int offset = 0;
		do {
			int length = block ? Math.min(MAX_FRAME_SIZE, payload.length - offset) : payload.length;
			boolean last = offset + length == payload.length;
			int frameFlags = !block ? flags : offset == 0
					? (last ? flags : flags & ~END_HEADERS) : (last ? END_HEADERS : 0);
			out.write(length >>> 16);
			out.write(length >>> 8);
			out.write(length);
			out.write(offset == 0 ? type : FrameType.CONTINUATION.get());
			out.write(frameFlags);
			out.write((streamId >>> 24) & 0x7F);
			out.write(streamId >>> 16);
			out.write(streamId >>> 8);
			out.write(streamId);
			out.write(payload, offset, length);
			offset += length;
		} while (offset < payload.length);
		sink.write(ByteBuffer.wrap(out.toByteArray()));
	}

	/** A stream's request and response, and what is known of it. */
	private final class Exchange {

		final HttpSession session = new HttpSession();
		final HttpRequest request = new HttpRequest(session);
		final HttpResponse response = new HttpResponse(session);
		final int streamId;
		/** Whether a side's first header block has been through; later ones are trailers. */
		boolean requestHeaders;
		boolean responseHeaders;

		Exchange(int streamId) {
			this.streamId = streamId;
			// Each stream is an exchange of its own, so it gets an id of its own.
			session.id = connection.id + "-" + streamId;
			session.uid = connection.uid;
			session.ip = connection.ip;
			session.port = connection.port;
			session.protocol = connection.protocol;
			session.host = connection.ip;
		}
	}

	/** One direction of the connection: its unframed bytes and its HPACK state. */
	private final class Side {

		final boolean isRequest;
		final okio.Buffer blockSource = new okio.Buffer();
		final Hpack.Reader decoder = new Hpack.Reader(blockSource, 4096);
		final com.github.valrelia.netbare.http2.Hpack.HpackEncoder encoder =
				new com.github.valrelia.netbare.http2.Hpack.HpackEncoder();
		/** Whether the connection preface still may come (only the client sends one). */
		boolean prefacePending;
		byte[] held = new byte[0];
		int size;
		/** The header block being collected: frame type, stream, flags and fragments. */
		int blockType;
		int blockStream;
		int blockFlags;
		byte[] promised;
		final ByteArrayOutputStream block = new ByteArrayOutputStream();

		Side(boolean isRequest) {
			this.isRequest = isRequest;
			this.prefacePending = isRequest;
		}

		void take(ByteBuffer buffer, com.github.valrelia.netbare.io.ByteSink sink) throws IOException {
			int n = buffer.remaining();
			if (size + n > held.length) {
				held = Arrays.copyOf(held, Math.max(size + n, held.length * 2));
			}
			buffer.get(held, size, n);
			size += n;
			int pos = 0;
			if (prefacePending) {
				byte[] preface = Http2Constants.constantBytes;
				int seen = Math.min(size, preface.length);
				if (!Arrays.equals(Arrays.copyOf(held, seen), Arrays.copyOf(preface, seen))) {
					prefacePending = false;
				} else if (seen < preface.length) {
					return;
				} else {
					prefacePending = false;
					sink.write(ByteBuffer.wrap(preface.clone()));
					pos = preface.length;
				}
			}
			while (size - pos >= HEADER_LENGTH) {
				int length = (held[pos] & 0xff) << 16 | (held[pos + 1] & 0xff) << 8 | (held[pos + 2] & 0xff);
				if (size - pos < HEADER_LENGTH + length) {
					break;
				}
				int type = held[pos + 3];
				int flags = held[pos + 4] & 0xff;
				int streamId = ((held[pos + 5] & 0x7f) << 24 | (held[pos + 6] & 0xff) << 16
						| (held[pos + 7] & 0xff) << 8 | (held[pos + 8] & 0xff));
				byte[] frame = Arrays.copyOfRange(held, pos, pos + HEADER_LENGTH + length);
				pos += HEADER_LENGTH + length;
				frame(type, flags, streamId, frame, sink);
			}
			System.arraycopy(held, pos, held, 0, size - pos);
			size -= pos;
		}

		private void frame(int type, int flags, int streamId, byte[] frame,
				com.github.valrelia.netbare.io.ByteSink sink) throws IOException {
			int start = HEADER_LENGTH;
			int end = frame.length;
			if ((type == FrameType.DATA.get() || type == FrameType.HEADERS.get()
					|| type == FrameType.PUSH_PROMISE.get()) && (flags & PADDED) != 0) {
				end -= frame[start] & 0xff;
				start++;
			}
			if (type == FrameType.DATA.get()) {
				byte[] body = Arrays.copyOfRange(frame, start, end);
				if (body.length == 0) {
					writeFrame(sink, type, flags & END_STREAM, streamId, body);
				} else {
					Exchange exchange = exchange(streamId);
					run(chain(exchange, new Http1BodyPacket(body)),
							packet -> writeFrame(sink, type, flags & END_STREAM, streamId, bytes(packet)));
				}
			} else if (type == FrameType.HEADERS.get() || type == FrameType.PUSH_PROMISE.get()) {
				if (type == FrameType.HEADERS.get() && (flags & PRIORITY) != 0) {
					start += 5;
				}
				promised = null;
				if (type == FrameType.PUSH_PROMISE.get()) {
					promised = Arrays.copyOfRange(frame, start, start + 4);
					start += 4;
				}
				blockType = type;
				blockStream = streamId;
				blockFlags = flags & END_STREAM;
				block.reset();
				block.write(frame, start, end - start);
				if ((flags & END_HEADERS) != 0) {
					headers(sink);
				}
			} else if (type == FrameType.CONTINUATION.get()) {
				block.write(frame, start, end - start);
				if ((flags & END_HEADERS) != 0) {
					headers(sink);
				}
			} else {
				sink.write(ByteBuffer.wrap(frame));
			}
		}

		/** A header block is complete: it is decoded, and goes on through the chain or as it is. */
		private void headers(com.github.valrelia.netbare.io.ByteSink sink) throws IOException {
			blockSource.write(block.toByteArray());
			decoder.readHeaders();
			List<HttpHeader> pseudo = new ArrayList<>();
			List<HttpHeader> headers = new ArrayList<>();
			for (Header header : decoder.getAndResetHeaderList()) {
				String name = header.name.utf8();
				(name.startsWith(":") ? pseudo : headers).add(new HttpHeader(name, header.value.utf8()));
			}
			int type = blockType;
			int streamId = blockStream;
			int flags = blockFlags | END_HEADERS;
			if (promised != null) {
				List<HttpHeader> all = new ArrayList<>(pseudo);
				all.addAll(headers);
				ByteArrayOutputStream payload = new ByteArrayOutputStream();
				payload.write(promised);
				payload.write(encode(all));
				writeFrame(sink, type, flags, streamId, payload.toByteArray());
				return;
			}
			Exchange exchange = exchange(streamId);
			// An informational (1xx) response comes before the final one and goes on as it is.
			boolean first = isRequest ? !exchange.requestHeaders : !exchange.responseHeaders
					&& parseCode(value(pseudo, ":status")) / 100 != 1;
			if (!first) {
				List<HttpHeader> all = new ArrayList<>(pseudo);
				all.addAll(headers);
				writeFrame(sink, type, flags, streamId, encode(all));
				return;
			}
			HttpSession session = exchange.session;
			Http1Packet startLine;
			if (isRequest) {
				exchange.requestHeaders = true;
				String path = value(pseudo, ":path");
				String authority = value(pseudo, ":authority");
				String scheme = value(pseudo, ":scheme");
				session.time = System.currentTimeMillis();
				session.method = HttpMethod.parse(value(pseudo, ":method"));
				session.reqProtocol = HttpProtocol.HTTP_2;
				session.reqHeaders = headers;
				if (authority != null) {
					session.host = authority;
				}
				if (path == null) {
					path = "/";
				}
				if (scheme == null) {
					scheme = session.port == 443 ? "https" : "http";
				}
				session.url = path.startsWith("/") ? scheme + "://" + session.host + path : path;
				startLine = new Http1RequestLinePacket(session.method, session.reqProtocol, path);
			} else {
				exchange.responseHeaders = true;
				session.resProtocol = HttpProtocol.HTTP_2;
				session.code = parseCode(value(pseudo, ":status"));
				session.reason = "";
				session.resHeaders = headers;
				startLine = new Http1StatusLinePacket(session.resProtocol, session.code, session.reason);
			}
			Http1HeadersPacket headerBlock = new Http1HeadersPacket(headers);
			int offset = startLine.size() + headerBlock.size();
			if (isRequest) {
				session.reqBodyOffset = offset;
			} else {
				session.resBodyOffset = offset;
			}
			// HTTP/2 has no start line of its own: the pseudo-header fields carry it.
			ThrowingConsumer end = packet -> {
				if (packet instanceof Http1HeadersPacket) {
					List<HttpHeader> all = new ArrayList<>(pseudo);
					all.addAll(((Http1HeadersPacket) packet).headers);
					writeFrame(sink, type, flags, streamId, encode(all));
				} else if (packet instanceof Http1StatusLinePacket) {
					// A status a plugin set goes out in the :status field.
					for (HttpHeader header : pseudo) {
						if (header.name.equals(":status")) {
							header.value = String.valueOf(((Http1StatusLinePacket) packet).code);
						}
					}
				} else if (packet instanceof Http1RequestLinePacket) {
					// A method or path a plugin set goes out in the :method and :path fields.
					String[] parts = new String(bytes(packet), StandardCharsets.ISO_8859_1).trim().split(" ");
					String[] given = new String(bytes(startLine), StandardCharsets.ISO_8859_1).trim().split(" ");
					for (HttpHeader header : pseudo) {
						if (header.name.equals(":method") && !parts[0].equals(given[0])) {
							header.value = parts[0];
						} else if (header.name.equals(":path") && parts.length > 1 && !parts[1].equals(given[1])) {
							header.value = parts[1];
						}
					}
				} else if (!(packet instanceof Http1RequestLinePacket) && !(packet instanceof Http1StatusLinePacket)) {
					writeFrame(sink, FrameType.DATA.get(), 0, streamId, bytes(packet));
				}
			};
			run(chain(exchange, startLine), end);
			run(chain(exchange, headerBlock), end);
		}

		private Consumer<Consumer<Http1Packet>> chain(Exchange exchange, Http1Packet packet) {
			return isRequest
					? end -> new HttpRequestChain(exchange.request, interceptors, 0, end).proceed(packet)
					: end -> new HttpResponseChain(exchange.response, interceptors, 0, end).proceed(packet);
		}

		private byte[] encode(List<HttpHeader> headers) throws IOException {
			List<com.github.valrelia.netbare.http2.Hpack.HpackHeader> fields = new ArrayList<>();
			for (HttpHeader header : headers) {
				fields.add(new com.github.valrelia.netbare.http2.Hpack.HpackHeader(header.name, header.value));
			}
			return encoder.encode(fields);
		}
	}

	private static byte[] bytes(Http1Packet packet) {
		ByteBuffer buffer = packet.buffer();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return bytes;
	}

	private static int parseCode(String code) {
		try {
			return code == null ? 0 : Integer.parseInt(code.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String value(List<HttpHeader> headers, String name) {
		for (HttpHeader header : headers) {
			if (header.name.equals(name)) {
				return header.value;
			}
		}
		return null;
	}
}
