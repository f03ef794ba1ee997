package com.github.valrelia.netbare.http;

import com.github.valrelia.netbare.http.packet.ufc71_2;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the bytes of one or more packets in their order, as one stream.
 */
public class ufc83 extends InputStream {

	private final Iterator<ufc71_2> packets;
	private ByteBuffer current;

	public ufc83(ufc71_2 packet) {
		this(Collections.singletonList(packet));
	}

	public ufc83(List<ufc71_2> packets) {
		this.packets = packets.iterator();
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
			if (!packets.hasNext()) {
				return -1;
			}
			// A view of its own, so the packet itself is left unread.
			current = packets.next().ﱰ().duplicate();
		}
		int n = Math.min(len, current.remaining());
		current.get(b, off, n);
		return n;
	}
}
