package com.github.valrelia.netbare.http.packet;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The header block of an HTTP/1 request or response, in the order received.
 */
public class ufc70_2 extends ufc71_2 {

	public final List<HttpHeader> ﱰ;

	public ufc70_2(List<HttpHeader> headers) {
		this.ﱰ = headers;
	}

	/**
	 * The value of the first header with this name, names compared ignoring case; null if none.
	 */
	public String ﱰ(String name) {
		for (HttpHeader header : ﱰ) {
			if (header.name.equalsIgnoreCase(name)) {
				return header.value;
			}
		}
		return null;
	}

	/**
	 * An editor that changes this block's header list in place.
	 */
	public ufc70_3 ﱲ() {
		return new ufc70_3(this);
	}

	@Override
	public ByteBuffer getBuffer() {
		return HeaderLines.toBuffer(ﱰ);
	}

	/**
	 * Removes and sets headers of a block. Same-named headers are counted from zero in their order.
	 */
	public static final class ufc70_3 {

		public final ufc70_2 ﱰ;

		ufc70_3(ufc70_2 packet) {
			this.ﱰ = packet;
		}

		/**
		 * Removes every header with this name.
		 */
		public ufc70_3 ﱰ(String name) {
			ﱰ.ﱰ.removeIf(header -> header.name.equalsIgnoreCase(name));
			return this;
		}

		/**
		 * Sets the value of every header with this name, or adds one if there is none.
		 */
		public ufc70_3 ﱱ(String name, String value) {
			boolean found = false;
			for (HttpHeader header : ﱰ.ﱰ) {
				if (header.name.equalsIgnoreCase(name)) {
					header.value = value;
					found = true;
				}
			}
			if (!found) {
				ﱰ.ﱰ.add(new HttpHeader(name, value));
			}
			return this;
		}

		/**
		 * Removes the index-th header with this name, if there is one.
		 */
		public ufc70_3 ﱰ(String name, int index) {
			int at = find(name, index);
			if (at >= 0) {
				ﱰ.ﱰ.remove(at);
			}
			return this;
		}

		/**
		 * Sets the value of the index-th header with this name, or adds the header if there is no
		 * such one.
		 */
		public ufc70_3 ﱰ(String name, String value, int index) {
			int at = find(name, index);
			if (at >= 0) {
				ﱰ.ﱰ.get(at).value = value;
			} else {
				ﱰ.ﱰ.add(new HttpHeader(name, value));
			}
			return this;
		}

		private int find(String name, int index) {
			int seen = 0;
			for (int i = 0; i < ﱰ.ﱰ.size(); i++) {
				if (ﱰ.ﱰ.get(i).name.equalsIgnoreCase(name) && seen++ == index) {
					return i;
				}
			}
			return -1;
		}
	}
}
