/*
 * Turns request and response packets from the pipeline into raw HTTP/2 frames and writes them to a
 * sink. Each encode call looks up the event's stream id and caches a request or status line until
 * the matching headers packet arrives. It then builds an HPACK header block and splits it into
 * HEADERS and CONTINUATION frames. Trailers become a header block on their own, and any other
 * packet becomes DATA frames. Each direction has its own encoder and frame-size limit, and the
 * end-of-stream flag comes from the stream context's flags.
 */
package com.github.valrelia.netbare.http2;

import android.util.SparseArray;

import com.github.valrelia.netbare.FrameLogger;
import com.github.valrelia.netbare.connection.Http2Connection;
import com.github.valrelia.netbare.http.FrameEncoder;
import com.github.valrelia.netbare.http.Http2Request;
import com.github.valrelia.netbare.http.Http2Response;
import com.github.valrelia.netbare.http.Http2Stream;
import com.github.valrelia.netbare.http.packet.BufferPacket;
import com.github.valrelia.netbare.http.packet.HeadersPacket;
import com.github.valrelia.netbare.http.packet.HttpHeader;
import com.github.valrelia.netbare.http.packet.HttpPacket;
import com.github.valrelia.netbare.http.packet.RequestLinePacket;
import com.github.valrelia.netbare.http.packet.StatusLinePacket;
import com.github.valrelia.netbare.http.packet.TrailersPacket;
import com.github.valrelia.netbare.pipeline.Packet;
import com.github.valrelia.netbare.pipeline.PacketSink;
import com.github.valrelia.netbare.pipeline.PingEvent;
import com.github.valrelia.netbare.pipeline.RequestEvent;
import com.github.valrelia.netbare.pipeline.ResponseEvent;
import com.github.valrelia.netbare.pipeline.SettingsEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class Http2FrameWriter implements FrameEncoder {
	private static short[] encodedChars = { -6839, -6795, -6795, -6799, -6861, -6879, -6798, -6795, -6797, -6812, -6816, -6804, -6879, -6812, -6801, -6811, -6853, -6879, -5185, -5245, -5245, -5241, -5179, -5161, -5244, -5245, -5243, -5230, -5226, -5222, -5161, -5230, -5223, -5229, -5171, -5161, -4794, -4755, -4768, -4756, -4761, -4762, -4829, -4766, -4829, -4757, -4745, -4745, -4749, -4815, -4829, -4763, -4751, -4766, -4754, -4762, -4807, -4829, -1156, -1233, -1240, -1234, -1223, -1219, -1231, -1164, -8455, -8464, -8516, -8523, -8514, -8521, -8540, -8520, -8456, -2994, -7007, -7011, -7011, -7015, -6949, -6967, -7014, -7011, -7013, -7028, -7032, -7036, -6967, -7028, -7033, -7027, -6957, -6967, -1058, -1054, -1054, -1050, -1116, -1098, -1051, -1054, -1052, -1037, -1033, -1029, -1098, -1037, -1032, -1038, -1108, -1098, -7945, -8032, -8024, -8007, -8027, -8030, -8023, -9510, -9581, -9597, -9592, -9595, -9587, -9595, -7869, -7841, -7841, -7845, -7848, -4692, -4688, -4688, -4684, -4975, -4901, -4918, -4897, -4925, -9055, -9082, -9062, -9059, -2003, -1930, -1950, -1949, -1921, -1928, -1947, -1922, -1949, -1938, -7276, -7291, -3980, -3982, -3999, -3991, -3988, -3995, -3982, -3981, -7524, -7481, -7469, -7470, -7474, -7479, -7468, -7473, -7470, -7457, -3599, -3632, -3681, -3635, -3622, -3634, -3638, -3622, -3636, -3637, -3681, -3629, -3626, -3631, -3622, -3681, -3633, -3618, -3620, -3628, -3622, -3637, -3682, -3170, -3113, -3120, -3131, -3120, -3119, -3113, -4470, -9688, -9719, -9658, -9708, -9725, -9707, -9706, -9719, -9720, -9707, -9725, -9658, -9707, -9710, -9721, -9710, -9709, -9707, -9658, -9706, -9721, -9723, -9715, -9725, -9710, -9657 };

	// Decodes the characters in [start, end) of the string table with the given key.
	private static String decrypt(int start, int end, int key) {
		char[] chars = new char[end - start];
		for (int i = 0;; i++) {
			int count = end - start;
			if (i >= count) {
				return new String(chars);
			}
			int value = encodedChars[(start + i)] ^ key;
			chars[i] = ((char) value);
		}
	}

	/**
	 * Map from stream id to stream, passed in by the caller; findStreamId searches it in reverse.
	 */
	private final SparseArray<Http2Stream> streamIds;
	/**
	 * One encoder per direction, reused for every stream instead of being created per stream.
	 */
	final Hpack.HpackEncoder requestEncoder;
	final Hpack.HpackEncoder responseEncoder;
	private final FrameLogger logger;
	/**
	 * Holds request and status lines by stream id between the line packet and the headers packet
	 * that follows it; encode throws if a headers packet arrives with no cached line.
	 */
	private final SparseArray<RequestLinePacket> pendingRequests;
	private final SparseArray<StatusLinePacket> pendingResponses;
	/**
	 * Largest payload per frame, starting at 16384, the HTTP/2 default maximum frame size; these
	 * fields are package-private, so code in this package can change them.
	 */
	int requestFrameSize;
	int responseFrameSize;

	Http2FrameWriter(Http2Connection connection, SparseArray<Http2Stream> streamIds) {
		this.streamIds = streamIds;
		this.requestEncoder = new Hpack.HpackEncoder();
		this.responseEncoder = new Hpack.HpackEncoder();
		this.logger = new FrameLogger(connection);
		this.pendingRequests = new SparseArray();
		this.pendingResponses = new SparseArray();
		this.requestFrameSize = 16384;
		this.responseFrameSize = 16384;
	}

	/**
	 * Reverse lookup by a linear search of the stream map for the stream value; returns -1 if the
	 * stream is not in the map, and encode then uses that -1 as the id.
	 */
	private int findStreamId(Http2Stream stream) {
		int index = this.streamIds.indexOfValue(stream);
		if (index != -1) {
			return streamIds.keyAt(index);
		}
		return -1;
	}

	/**
	 * Splits the rest of a header block into CONTINUATION frames of at most frameSize bytes, with
	 * 0x4 (END_HEADERS) on the last only. Example: 23616 bytes with frameSize 16384 give frames of
	 * 16384 and 7232 bytes, and only the second gets 0x4. writeHeaders passes endStream false, so
	 * on that path 0x1 is not set here.
	 */
	private void writeContinuation(PacketSink<?, ?, com.github.valrelia.netbare.http.packet.HttpPacket> sink, byte[] bytes, int streamId, int frameSize, long size, boolean endStream) throws IOException {
		int chunkSize;
		long length = size;
		for (int off = 0; length > 0L; off += chunkSize) {
			// length is a long, but the min keeps chunkSize at or below frameSize, so the int cast
			// cannot overflow.
			chunkSize = (int) Math.min(frameSize, length);
			length -= chunkSize;
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			int flags = 0;
			if (length == 0L) {
				flags |= 0x4;
				if (endStream) {
					this.logger.log(new StringBuilder(decrypt(0, 18, -6911)).append(streamId).toString());
					flags |= 0x1;
				}
			}
			byte[] frameHeader = buildFrameHeader(streamId, chunkSize, FrameType.CONTINUATION.get(), (byte) flags);
			outputStream.write(frameHeader);
			outputStream.write(bytes, off, chunkSize);
			sink.write(new BufferPacket(ByteBuffer.wrap(outputStream.toByteArray())));
		}
	}

	/**
	 * The HEADERS frame carries at most the first frameSize bytes. Its 0x4 flag is set only when
	 * the whole block fits; otherwise it goes on the last CONTINUATION frame. 0x1 always goes here.
	 */
	private void writeHeaders(PacketSink<?, ?, com.github.valrelia.netbare.http.packet.HttpPacket> sink, byte[] bytes, int frameSize, int streamId, boolean endStream) throws IOException {
		int headersSize = bytes.length;
		int chunkSize = Math.min(frameSize, headersSize);
		int frameType = FrameType.HEADERS.get();
		int flags = 0;
		if (headersSize == chunkSize) {
			flags |= 0x4;
		}
		if (endStream) {
			this.logger.log(new StringBuilder(decrypt(18, 36, -5129)).append(streamId).toString());
			flags |= 0x1;
		}
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] frameHeader = buildFrameHeader(streamId, chunkSize, (byte) frameType, (byte) flags);
		outputStream.write(frameHeader);
		outputStream.write(bytes, 0, chunkSize);
		sink.write(new BufferPacket(ByteBuffer.wrap(outputStream.toByteArray())));
		// Example: a 40000-byte block with frameSize 16384 sends 16384 bytes here without 0x4,
		// which leaves 23616 bytes for CONTINUATION frames.
		if (headersSize > chunkSize) {
			// The rest of the header block goes out in CONTINUATION frames.
			writeContinuation(sink, Arrays.copyOfRange(bytes, chunkSize, headersSize), streamId, frameSize, headersSize - chunkSize, false);
		}
	}

	// Builds the 9-byte frame header: 24-bit length, type, flags and 31-bit stream id.
	private byte[] buildFrameHeader(int streamId, int length, byte frameType, byte flags) {
		// Each frame header is logged with its type, stream id and length before its bytes are
		// built.
		FrameLogger frameLogger = this.logger;
		StringBuilder message = new StringBuilder(decrypt(36, 58, -4861)).append(FrameType.parse(frameType));
		message.append(decrypt(58, 66, -1188)).append(streamId);
		message.append(decrypt(66, 75, -8496)).append(length).append(decrypt(75, 76, -2969));
		frameLogger.log(message.toString());
		// ByteBuffer is big-endian by default, which gives the network byte order the frame header
		// needs.
		ByteBuffer buffer = ByteBuffer.allocate(9);
		buffer.put((byte) (length >>> 16 & 0xFF));
		buffer.put((byte) (length >>> 8 & 0xFF));
		buffer.put((byte) (length & 0xFF));
		buffer.put((byte) (frameType & 0xFF));
		buffer.put((byte) (flags & 0xFF));
		// The mask clears the top reserved bit, so only the 31-bit id is written.
		buffer.putInt(streamId & 0x7FFFFFFF);
		return buffer.array();
	}

	/**
	 * Splits the body into DATA frames of at most frameSize bytes, with 0x1 (END_STREAM) only on
	 * the last one and only when endStream is set. Example: 20000 bytes at 16384 give frames of
	 * 16384 and 3616 bytes. An empty body still sends one zero-length DATA frame, so the
	 * end-of-stream flag can still go out.
	 */
	private void writeData(PacketSink<?, ?, com.github.valrelia.netbare.http.packet.HttpPacket> sink, byte[] bytes, int frameSize, int streamId, boolean endStream) throws IOException {
		int remaining = bytes.length;
		int frameType = FrameType.DATA.get();
		if (remaining == 0) {
			int flags = 0;
			if (endStream) {
				this.logger.log(new StringBuilder(decrypt(76, 94, -6935)).append(streamId).toString());
				flags |= 0x1;
			}
			byte[] frameHeader = buildFrameHeader(streamId, 0, (byte) frameType, (byte) flags);
			sink.write(new BufferPacket(ByteBuffer.wrap(frameHeader)));
			return;
		}
		int offset = 0;
		while (remaining > 0) {
			int chunkSize = Math.min(frameSize, remaining);
			remaining -= chunkSize;
			int flags = 0;
			if (remaining == 0) {
				if (endStream) {
					flags |= 0x1;
					this.logger.log(new StringBuilder(decrypt(94, 112, -1130)).append(streamId).toString());
				}
			}
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] frameHeader = buildFrameHeader(streamId, chunkSize, (byte) frameType, (byte) flags);
			outputStream.write(frameHeader);
			outputStream.write(bytes, offset, chunkSize);
			sink.write(new BufferPacket(ByteBuffer.wrap(outputStream.toByteArray())));
			offset += chunkSize;
		}
	}

	/**
	 * Dispatches on the packet type. A request line is only cached, a headers packet joins that
	 * cached line into a full header block, trailers are sent as a bare block, and every other
	 * packet is sent as DATA. The request event itself is passed as the PacketSink.
	 */
	@Override
	public final void encode(RequestEvent event, Packet packet) {
		try {
			Http2Request request = (Http2Request) event;
			int streamId = findStreamId(request.getContext().stream);
			HttpPacket httpPacket = (HttpPacket) packet;
			if ((httpPacket instanceof RequestLinePacket)) {
				pendingRequests.put(streamId, (RequestLinePacket) httpPacket);
				return;
			}
			if ((httpPacket instanceof HeadersPacket)) {
				RequestLinePacket requestLine = pendingRequests.get(streamId);
				if (requestLine == null) {
					throw new IOException(decrypt(174, 197, -3649));
				}
				// Three fixed entries come first, built from the method, a scheme picked by
				// isHttps, and the url; the host entry is later inserted at index 1, right after
				// the method entry.
				List<Hpack.HpackHeader> list = new ArrayList<>();

				list.add(new Hpack.HpackHeader(decrypt(112, 119, -7987), requestLine.method.name()));
				list.add(new Hpack.HpackHeader(decrypt(119, 126, -9504), request.getContext().isHttps() ? decrypt(126, 131, -7893) : decrypt(131, 135, -4668)));
				list.add(new Hpack.HpackHeader(decrypt(135, 140, -4949), requestLine.url));

				boolean hasHost = false;
				for (HttpHeader header : ((HeadersPacket) httpPacket).headers) {
					// A header with this name is added again under a different name at index 1 and
					// sets hasHost; it still goes through the skip-list check below.
					if (decrypt(140, 144, -8983).equalsIgnoreCase(header.name)) {
						list.add(1, new Hpack.HpackHeader(decrypt(144, 154, -2025), header.value));
						hasHost = true;
					}
					// A header with this name is added here only when its value matches; the
					// skip-list check below runs on its own either way.
					if (decrypt(154, 156, -7200).equalsIgnoreCase(header.name)) {
						if (decrypt(156, 164, -4096).equalsIgnoreCase(header.value)) {
							list.add(new Hpack.HpackHeader(header.name, header.value));
						}
					}
					// Lowercasing with Locale.ROOT keeps the skip-list lookup independent of the
					// device locale.
					if (Hpack.REQUEST_SKIPPED_HEADERS.contains(header.name.toLowerCase(Locale.ROOT))) {
						continue;
					}
					list.add(new Hpack.HpackHeader(header.name, header.value));
				}
				// Without a matching header, the context's authority fills the same index-1 slot.
				if (!hasHost) {
					list.add(1, new Hpack.HpackHeader(decrypt(164, 174, -7514), request.getContext().getAuthority()));
				}

				byte[] arrayOfBytes = requestEncoder.encode(list);
				writeHeaders(request, arrayOfBytes, requestFrameSize, streamId, request.getContext().streamFlags.requestEndStream);
				return;
			}
			if ((httpPacket instanceof TrailersPacket)) {
				List<Hpack.HpackHeader> list = new ArrayList<>();
				for (HttpHeader header : ((TrailersPacket) httpPacket).headers) {
					list.add(new Hpack.HpackHeader(header.name, header.value));
				}

				byte[] arrayOfBytes = requestEncoder.encode(list);
				writeHeaders(request, arrayOfBytes, requestFrameSize, streamId, request.getContext().streamFlags.requestEndStream);
				return;
			}
			// buffer.array() needs an array-backed buffer; the bytes from position to limit are
			// copied, and the buffer's position is left unchanged.
			ByteBuffer buffer = httpPacket.getBuffer();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream(buffer.remaining());
			outputStream.write(buffer.array(), buffer.position(), buffer.remaining());
			byte[] dataBytes = outputStream.toByteArray();
			writeData(request, dataBytes, requestFrameSize, streamId, request.getContext().streamFlags.requestEndStream);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Mirrors the request side: a status line is cached per stream, a headers packet turns it into
	 * a block led by one status entry, trailers go out bare, and everything else becomes DATA
	 * frames, with the response event passed as the sink.
	 */
	@Override
	public final void encode(ResponseEvent event, Packet packet) {
		try {
			Http2Response response = (Http2Response) event;
			int streamId = findStreamId(response.getContext().stream);
			HttpPacket httpPacket = (HttpPacket) packet;
			if ((httpPacket instanceof StatusLinePacket)) {
				pendingResponses.put(streamId, (StatusLinePacket) httpPacket);
				return;
			}
			if ((httpPacket instanceof HeadersPacket)) {
				StatusLinePacket statusLinePacket = this.pendingResponses.get(streamId);
				if (statusLinePacket == null) {
					throw new IOException(decrypt(205, 231, -9626));
				}
				List<Hpack.HpackHeader> arrayList = new ArrayList<>();
				// The value is just the code, e.g. "404"; any reason phrase is not sent.
				arrayList.add(new Hpack.HpackHeader(decrypt(197, 204, -3164), String.valueOf(statusLinePacket.statusCode)));

				for (HttpHeader httpHeader : ((HeadersPacket) httpPacket).headers) {
					if (Hpack.RESPONSE_SKIPPED_HEADERS.contains(httpHeader.name.toLowerCase(Locale.ROOT)))
						continue;
					arrayList.add(new Hpack.HpackHeader(httpHeader.name, httpHeader.value));
				}
				byte[] headerBlock = responseEncoder.encode(arrayList);
				writeHeaders(response, headerBlock, responseFrameSize, streamId, response.getContext().streamFlags.responseEndStream);
				return;
			}
			if ((httpPacket instanceof TrailersPacket)) {
				List<Hpack.HpackHeader> arrayList = new ArrayList<>();
				for (HttpHeader httpHeader : ((TrailersPacket) httpPacket).headers) {
					arrayList.add(new Hpack.HpackHeader(httpHeader.name, httpHeader.value));
				}
				byte[] headerBlock = responseEncoder.encode(arrayList);
				writeHeaders(response, headerBlock, responseFrameSize, streamId, response.getContext().streamFlags.responseEndStream);
				return;
			}
			// An empty buffer becomes an empty array, so writeData sends a zero-length DATA frame
			// that can still carry END_STREAM.
			ByteBuffer buffer = httpPacket.getBuffer();
			byte[] bytes;
			if (buffer.hasRemaining()) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream(buffer.remaining());
				outputStream.write(buffer.array(), buffer.position(), buffer.remaining());
				bytes = outputStream.toByteArray();
			} else {
				bytes = new byte[0];
			}

			writeData(response, bytes, responseFrameSize, streamId, response.getContext().streamFlags.responseEndStream);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * No action: settings events change neither frame size in this class.
	 */
	@Override
	public final void onSettings(SettingsEvent event) {

	}

	@Override
	public final void onPing(PingEvent event) {

	}

	// Rethrows checked exceptions from the encode methods without declaring them.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so checked exceptions pass through unchanged; the
		// RuntimeException return type only lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
