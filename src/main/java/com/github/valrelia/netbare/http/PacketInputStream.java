package com.github.valrelia.netbare.http;

import com.github.valrelia.netbare.http.packet.Http1Packet;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * Reads the bytes of one or more packets in their order, as one stream.
 */
public class PacketInputStream extends InputStream {

	private final List<Http1Packet> packets;
	private int next;
	private ByteBuffer current;

	public PacketInputStream(Http1Packet packet) {
		this(Collections.singletonList(packet));
	}

	public PacketInputStream(List<Http1Packet> packets) {
		this.packets = packets;
	}

	@Override
	public int read() {
		byte[] one = new byte[1];
		return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		if (len == 0) {
			return 0;
		}
		while (current == null || !current.hasRemaining()) {
			if (next == packets.size()) {
				return -1;
			}
			// A view of its own, so the packet itself is left unread.
			current = packets.get(next++).buffer().duplicate();
		}
		int n = Math.min(len, current.remaining());
		current.get(b, off, n);
		return n;
	}

	/**
	 * The bytes still unread: the rest of the current packet and all of the packets after it.
	 */
	@Override
	public int available() {
		long held = current == null ? 0 : current.remaining();
		for (int i = next; i < packets.size(); i++) {
			held += packets.get(i).size();
		}
		return (int) Math.min(held, Integer.MAX_VALUE);
	}
}
