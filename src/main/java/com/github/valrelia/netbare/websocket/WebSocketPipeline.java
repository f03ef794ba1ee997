package com.github.valrelia.netbare.websocket;

import com.github.valrelia.netbare.interceptor.Request;
import com.github.valrelia.netbare.interceptor.Response;
import com.github.valrelia.netbare.websocket.frame.BinaryFrame;
import com.github.valrelia.netbare.websocket.frame.CloseFrame;
import com.github.valrelia.netbare.websocket.frame.WebSocketFrame;
import com.github.valrelia.netbare.websocket.frame.TextFrame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The WebSocket pipeline of a connection whose HTTP exchange was upgraded. Raw bytes of each
 * direction are cut into frames, unmasked, and each frame runs through the interceptors
 * ({@link WebSocketRequestChain} for the client's, {@link WebSocketResponseChain} for the server's) as a text, binary, close, ping
 * or pong frame; what comes out is framed again (masked again on the client's side) and goes to
 * the sink.
 */
public final class WebSocketPipeline {

	private final Request request;
	private final Response response;
	private final List<WebSocketInterceptor> interceptors = new ArrayList<>();
	private final Side client = new Side(true);
	private final Side server = new Side(false);

	public WebSocketPipeline(Request request, Response response, List<WebSocketInterceptorFactory> factories) {
		this.request = request;
		this.response = response;
		for (WebSocketInterceptorFactory factory : factories) {
			interceptors.add(factory.newInterceptor());
		}
	}

	/** Takes the bytes the client (isRequest) or the server sent; frames let through go to sink. */
	public void process(boolean isRequest, ByteBuffer buffer, com.github.valrelia.netbare.io.ByteSink sink)
			throws IOException {
		(isRequest ? client : server).take(buffer, sink);
	}

	/** The client's (isRequest) or the server's side has ended: each interceptor is told. */
	public void onFinished(boolean isRequest) {
		for (WebSocketInterceptor interceptor : interceptors) {
			if (isRequest) {
				interceptor.onRequestFinished(request);
			} else {
				interceptor.onResponseFinished(response);
			}
		}
	}

	private static WebSocketFrame frame(int opcode, byte[] payload) {
		switch (opcode) {
			case 1:
				return new TextFrame(new String(payload, StandardCharsets.UTF_8));
			case 8:
				return new CloseFrame(payload);
			case 9:
				return new com.github.valrelia.netbare.websocket.frame.PingFrame(payload);
			case 10:
				return new com.github.valrelia.netbare.websocket.frame.PongFrame(payload);
			default:
				return new BinaryFrame(payload);
		}
	}

	/** One direction: the bytes not yet a whole frame. */
	private final class Side {

		final boolean isRequest;
		byte[] held = new byte[0];

		Side(boolean isRequest) {
			this.isRequest = isRequest;
		}

		void take(ByteBuffer buffer, com.github.valrelia.netbare.io.ByteSink sink) throws IOException {
			int pos = held.length;
			held = Arrays.copyOf(held, pos + buffer.remaining());
			buffer.get(held, pos, held.length - pos);
			int start = 0;
			while (held.length - start >= 2) {
				int first = held[start] & 0xff;
				boolean masked = (held[start + 1] & 0x80) != 0;
				long length = held[start + 1] & 0x7f;
				int at = start + 2;
				int extra = length == 126 ? 2 : length == 127 ? 8 : 0;
				if (held.length - at < extra + (masked ? 4 : 0)) {
					break;
				}
				if (extra > 0) {
					length = 0;
					for (int i = 0; i < extra; i++) {
						length = length << 8 | (held[at++] & 0xff);
					}
				}
				byte[] mask = masked ? Arrays.copyOfRange(held, at, at + 4) : null;
				at += masked ? 4 : 0;
				if (held.length - at < length) {
					break;
				}
				byte[] payload = Arrays.copyOfRange(held, at, at + (int) length);
				for (int i = 0; mask != null && i < payload.length; i++) {
					payload[i] ^= mask[i % 4];
				}
				start = at + (int) length;
				run(first, mask, frame((first & 0x4f) == 0x41 ? 2 : first & 0x0f, payload), sink);
			}
			held = Arrays.copyOfRange(held, start, held.length);
		}

		/** Runs the frame through the chain; what comes out is framed with its first byte and mask. */
		private void run(int first, byte[] mask, WebSocketFrame frame, com.github.valrelia.netbare.io.ByteSink sink)
				throws IOException {
			java.util.function.Consumer<WebSocketFrame> end = out -> {
				try {
					sink.write(ByteBuffer.wrap(encode(first, mask, out.getPayload())));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			};
			try {
				if (isRequest) {
					new WebSocketRequestChain(request, interceptors, 0, end).proceed(frame);
				} else {
					new WebSocketResponseChain(response, interceptors, 0, end).proceed(frame);
				}
			} catch (UncheckedIOException e) {
				throw e.getCause();
			}
		}
	}

	private static byte[] encode(int first, byte[] mask, ByteBuffer payload) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int length = payload.remaining();
		int maskBit = mask != null ? 0x80 : 0;
		out.write(first);
		if (length < 126) {
			out.write(maskBit | length);
		} else if (length <= 0xffff) {
			out.write(maskBit | 126);
			out.write(length >>> 8);
			out.write(length);
		} else {
			out.write(maskBit | 127);
			for (int shift = 56; shift >= 0; shift -= 8) {
				out.write(shift >= 32 ? 0 : length >>> shift);
			}
		}
		if (mask != null) {
			out.write(mask, 0, 4);
		}
		for (int i = 0; i < length; i++) {
			byte b = payload.get(payload.position() + i);
			out.write(mask != null ? b ^ mask[i % 4] : b);
		}
		return out.toByteArray();
	}
}
