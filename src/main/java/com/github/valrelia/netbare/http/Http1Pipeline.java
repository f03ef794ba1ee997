package com.github.valrelia.netbare.http;

import com.github.valrelia.netbare.http.packet.HttpHeader;
import com.github.valrelia.netbare.http.packet.Http1HeadersPacket;
import com.github.valrelia.netbare.http.packet.Http1Packet;
import com.github.valrelia.netbare.http.packet.Http1BodyPacket;
import com.github.valrelia.netbare.http.packet.Http1RequestLinePacket;
import com.github.valrelia.netbare.http.packet.Http1StatusLinePacket;
import com.github.valrelia.netbare.interceptor.Request;
import com.github.valrelia.netbare.interceptor.Response;
import com.github.valrelia.netbare.io.ByteSink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The HTTP/1 pipeline of one connection. Raw bytes of each direction are cut into the start line,
 * the header block and pieces of body; the exchange's {@link HttpSession} is filled from them, and
 * each packet runs through the interceptors ({@link HttpRequestChain} for the request, {@link HttpResponseChain} for the
 * response) before its bytes go to the sink.
 */
public class Http1Pipeline {

	private static final byte[] HEADER_END = {'\r', '\n', '\r', '\n'};

	private final HttpSession session = new HttpSession();
	private final HttpRequest request = new HttpRequest(session);
	private final HttpResponse response = new HttpResponse(session);
	private final List<HttpInterceptor> interceptors;

	/** Whether the connection runs over TLS, which makes the request's URL https. */
	private boolean secure;

	/** After a 101 (Switching Protocols) response, the bytes that came after its header; else null. */
	private volatile byte[] upgraded;

	/** Bytes of a header not yet ended, per direction; null once the header is through. */
	private ByteArrayOutputStream requestHead = new ByteArrayOutputStream();
	private ByteArrayOutputStream responseHead = new ByteArrayOutputStream();

	Http1Pipeline(com.github.valrelia.netbare.net.ConnectionInfo connection, List<HttpInterceptor> interceptors) {
		this.interceptors = interceptors;
		session.id = connection.id;
		session.uid = connection.uid;
		session.ip = connection.ip;
		session.port = connection.port;
		session.protocol = connection.protocol;
		session.host = connection.ip;
	}

	/** Marks the connection as one over TLS. */
	public Http1Pipeline setSecure(boolean secure) {
		this.secure = secure;
		return this;
	}

	/** Whether the response switched protocols: later bytes are the new protocol's, not HTTP's. */
	public boolean isUpgraded() {
		return upgraded != null;
	}

	/** The bytes that came after the 101 response's header, once; then none. */
	public byte[] takeUpgraded() {
		byte[] bytes = upgraded;
		upgraded = new byte[0];
		return bytes;
	}

	/** Takes request bytes; what the interceptors let through goes to sink. */
	public void process(Request unused, ByteBuffer buffer, ByteSink sink) throws IOException {
		for (Http1Packet packet : cut(buffer, true)) {
			run(sink, end -> new HttpRequestChain(request, interceptors, 0, end).proceed(packet));
		}
	}

	/** Takes response bytes; what the interceptors let through goes to sink. */
	public void process(Response unused, ByteBuffer buffer, ByteSink sink) throws IOException {
		for (Http1Packet packet : cut(buffer, false)) {
			run(sink, end -> new HttpResponseChain(response, interceptors, 0, end).proceed(packet));
		}
	}

	/** The request has ended: each interceptor is told. */
	public void onRequestFinished(Request unused) {
		session.reqFinished = true;
		for (HttpInterceptor interceptor : interceptors) {
			interceptor.onRequestFinished(request);
		}
	}

	/** The response has ended: each interceptor is told. */
	public void onResponseFinished(Response unused) {
		session.resFinished = true;
		for (HttpInterceptor interceptor : interceptors) {
			interceptor.onResponseFinished(response);
		}
	}

	/**
	 * Runs a chain whose end writes to sink; a write failure inside the chain comes out as the
	 * IOException it was.
	 */
	private static void run(ByteSink sink, java.util.function.Consumer<java.util.function.Consumer<Http1Packet>> chain)
			throws IOException {
		try {
			chain.accept(packet -> {
				try {
					sink.write(packet.buffer());
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
		} catch (UncheckedIOException e) {
			throw e.getCause();
		}
	}

	/**
	 * Cuts the bytes into packets. Until the blank line that ends the header, bytes are held
	 * back; then the start line and header block come out as two packets, and all bytes after it
	 * as body.
	 */
	private List<Http1Packet> cut(ByteBuffer buffer, boolean isRequest) {
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		ByteArrayOutputStream head = isRequest ? requestHead : responseHead;
		if (head == null) {
			return bytes.length == 0 ? List.of() : List.of(new Http1BodyPacket(bytes));
		}
		head.write(bytes, 0, bytes.length);
		byte[] held = head.toByteArray();
		int end = indexOf(held, HEADER_END);
		if (end < 0) {
			return List.of();
		}
		if (isRequest) {
			requestHead = null;
		} else {
			responseHead = null;
		}
		int bodyStart = end + HEADER_END.length;
		String[] lines = new String(held, 0, end, StandardCharsets.ISO_8859_1).split("\r\n");
		String[] start = lines[0].split(" ", 3);
		List<HttpHeader> headers = HttpHeader.parse(lines, 1);
		Http1Packet startLine;
		if (isRequest) {
			session.time = System.currentTimeMillis();
			session.method = HttpMethod.parse(start[0]);
			String path = start.length > 1 ? start[1] : "/";
			session.reqProtocol = HttpProtocol.parse(start.length > 2 ? start[2] : null);
			session.reqHeaders = headers;
			session.reqBodyOffset = bodyStart;
			String host = value(headers, "Host");
			if (host != null) {
				session.host = host;
			}
			session.url = path.startsWith("/")
					? (secure || session.port == 443 ? "https://" : "http://") + session.host + path : path;
			startLine = new Http1RequestLinePacket(session.method, session.reqProtocol, path);
		} else {
			session.resProtocol = HttpProtocol.parse(start[0]);
			session.code = start.length > 1 ? parseCode(start[1]) : 0;
			session.reason = start.length > 2 ? start[2] : "";
			session.resHeaders = headers;
			session.resBodyOffset = bodyStart;
			startLine = new Http1StatusLinePacket(session.resProtocol, session.code, session.reason);
		}
		Http1HeadersPacket block = new Http1HeadersPacket(headers);
		if (!isRequest && session.code == 101) {
			upgraded = Arrays.copyOfRange(held, bodyStart, held.length);
			return List.of(startLine, block);
		}
		if (bodyStart < held.length) {
			return List.of(startLine, block, new Http1BodyPacket(Arrays.copyOfRange(held, bodyStart, held.length)));
		}
		return List.of(startLine, block);
	}

	private static int parseCode(String code) {
		try {
			return Integer.parseInt(code.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String value(List<HttpHeader> headers, String name) {
		for (HttpHeader header : headers) {
			if (header.name.equalsIgnoreCase(name)) {
				return header.value;
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] target) {
		outer:
		for (int i = 0; i + target.length <= data.length; i++) {
			for (int j = 0; j < target.length; j++) {
				if (data[i + j] != target[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
