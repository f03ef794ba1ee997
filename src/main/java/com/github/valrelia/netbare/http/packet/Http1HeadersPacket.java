package com.github.valrelia.netbare.http.packet;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The header block of an HTTP/1 request or response, in the order received.
 */
public class Http1HeadersPacket extends Http1Packet {

	public final List<HttpHeader> headers;

	public Http1HeadersPacket(List<HttpHeader> headers) {
		this.headers = headers;
	}

	/**
	 * The value of the first header with this name, names compared ignoring case; null if none.
	 */
	public String getHeader(String name) {
		for (HttpHeader header : headers) {
			if (header.name.equalsIgnoreCase(name)) {
				return header.value;
			}
		}
		return null;
	}

	/**
	 * An editor that changes this block's header list in place.
	 */
	public Editor edit() {
		return new Editor(this);
	}

	@Override
	public ByteBuffer getBuffer() {
		return HeaderLines.toBuffer(headers);
	}

	/**
	 * Removes and sets headers of a block. Same-named headers are counted from zero in their order.
	 */
	public static final class Editor {

		public final Http1HeadersPacket packet;

		Editor(Http1HeadersPacket packet) {
			this.packet = packet;
		}

		/**
		 * Removes every header with this name.
		 */
		public Editor remove(String name) {
			packet.headers.removeIf(header -> header.name.equalsIgnoreCase(name));
			return this;
		}

		/**
		 * Sets the value of every header with this name, or adds one if there is none.
		 */
		public Editor set(String name, String value) {
			boolean found = false;
			for (HttpHeader header : packet.headers) {
				if (header.name.equalsIgnoreCase(name)) {
					header.value = value;
					found = true;
				}
			}
			if (!found) {
				packet.headers.add(new HttpHeader(name, value));
			}
			return this;
		}

		/**
		 * Removes the index-th header with this name, if there is one.
		 */
		public Editor remove(String name, int index) {
			int at = find(name, index);
			if (at >= 0) {
				packet.headers.remove(at);
			}
			return this;
		}

		/**
		 * Sets the value of the index-th header with this name, or adds the header if there is no
		 * such one.
		 */
		public Editor set(String name, String value, int index) {
			int at = find(name, index);
			if (at >= 0) {
				packet.headers.get(at).value = value;
			} else {
				packet.headers.add(new HttpHeader(name, value));
			}
			return this;
		}

		private int find(String name, int index) {
			int seen = 0;
			for (int i = 0; i < packet.headers.size(); i++) {
				if (packet.headers.get(i).name.equalsIgnoreCase(name) && seen++ == index) {
					return i;
				}
			}
			return -1;
		}
	}
}
