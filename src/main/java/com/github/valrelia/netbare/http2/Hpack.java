package com.github.valrelia.netbare.http2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * HPACK header compression (RFC 7541), the encoding side. Strings are written as plain octets,
 * without Huffman coding.
 */
final class Hpack {

	/**
	 * Connection-specific fields, which HTTP/2 does not carry (RFC 7540, 8.1.2.2). A request's
	 * host travels as its authority instead.
	 */
	static final Set<String> RESPONSE_SKIPPED_HEADERS = new HashSet<>(Arrays.asList(
			"connection", "keep-alive", "proxy-connection", "transfer-encoding", "upgrade"));
	static final Set<String> REQUEST_SKIPPED_HEADERS = new HashSet<>(Arrays.asList(
			"connection", "keep-alive", "proxy-connection", "transfer-encoding", "upgrade", "host", "te"));

	// The static table of RFC 7541, appendix A; entry i here has index i + 1.
	static final HpackHeader[] STATIC_TABLE = {
			new HpackHeader(":authority", ""),
			new HpackHeader(":method", "GET"),
			new HpackHeader(":method", "POST"),
			new HpackHeader(":path", "/"),
			new HpackHeader(":path", "/index.html"),
			new HpackHeader(":scheme", "http"),
			new HpackHeader(":scheme", "https"),
			new HpackHeader(":status", "200"),
			new HpackHeader(":status", "204"),
			new HpackHeader(":status", "206"),
			new HpackHeader(":status", "304"),
			new HpackHeader(":status", "400"),
			new HpackHeader(":status", "404"),
			new HpackHeader(":status", "500"),
			new HpackHeader("accept-charset", ""),
			new HpackHeader("accept-encoding", "gzip, deflate"),
			new HpackHeader("accept-language", ""),
			new HpackHeader("accept-ranges", ""),
			new HpackHeader("accept", ""),
			new HpackHeader("access-control-allow-origin", ""),
			new HpackHeader("age", ""),
			new HpackHeader("allow", ""),
			new HpackHeader("authorization", ""),
			new HpackHeader("cache-control", ""),
			new HpackHeader("content-disposition", ""),
			new HpackHeader("content-encoding", ""),
			new HpackHeader("content-language", ""),
			new HpackHeader("content-length", ""),
			new HpackHeader("content-location", ""),
			new HpackHeader("content-range", ""),
			new HpackHeader("content-type", ""),
			new HpackHeader("cookie", ""),
			new HpackHeader("date", ""),
			new HpackHeader("etag", ""),
			new HpackHeader("expect", ""),
			new HpackHeader("expires", ""),
			new HpackHeader("from", ""),
			new HpackHeader("host", ""),
			new HpackHeader("if-match", ""),
			new HpackHeader("if-modified-since", ""),
			new HpackHeader("if-none-match", ""),
			new HpackHeader("if-range", ""),
			new HpackHeader("if-unmodified-since", ""),
			new HpackHeader("last-modified", ""),
			new HpackHeader("link", ""),
			new HpackHeader("location", ""),
			new HpackHeader("max-forwards", ""),
			new HpackHeader("proxy-authenticate", ""),
			new HpackHeader("proxy-authorization", ""),
			new HpackHeader("range", ""),
			new HpackHeader("referer", ""),
			new HpackHeader("refresh", ""),
			new HpackHeader("retry-after", ""),
			new HpackHeader("server", ""),
			new HpackHeader("set-cookie", ""),
			new HpackHeader("strict-transport-security", ""),
			new HpackHeader("transfer-encoding", ""),
			new HpackHeader("user-agent", ""),
			new HpackHeader("vary", ""),
			new HpackHeader("via", ""),
			new HpackHeader("www-authenticate", ""),
	};

	private Hpack() {
	}

	/**
	 * One header field. HTTP/2 field names are lowercase, so the name is lowercased here.
	 */
	static final class HpackHeader {
		final String name;
		final String value;

		HpackHeader(String name, String value) {
			this.name = name.toLowerCase(Locale.ROOT);
			this.value = value == null ? "" : value;
		}

		// Table entry size: octets of name and value plus 32 (RFC 7541, 4.1).
		int size() {
			return name.getBytes(StandardCharsets.UTF_8).length + value.getBytes(StandardCharsets.UTF_8).length + 32;
		}
	}

	/**
	 * Writes the primitive representations: prefixed integers (RFC 7541, 5.1) and string
	 * literals (5.2).
	 */
	static final class HpackHeadersEncoder {

		HpackHeadersEncoder() {
		}

		// value in a prefix of prefixBits bits; the bits above the prefix in the first octet are
		// taken from flags.
		void writeInt(ByteArrayOutputStream out, int value, int prefixBits, int flags) {
			int max = (1 << prefixBits) - 1;
			if (value < max) {
				out.write(flags | value);
				return;
			}
			out.write(flags | max);
			value -= max;
			while (value >= 0x80) {
				out.write((value & 0x7F) | 0x80);
				value >>>= 7;
			}
			out.write(value);
		}

		void writeString(ByteArrayOutputStream out, String value) throws IOException {
			byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
			writeInt(out, bytes.length, 7, 0);
			out.write(bytes);
		}
	}

	/**
	 * Encodes header lists into header blocks. Each field goes out as an index when the static
	 * or dynamic table holds it whole, otherwise as a literal that is added to the dynamic table.
	 * The dynamic table lives as long as the encoder, so one encoder serves one direction of one
	 * connection.
	 */
	static final class HpackEncoder {
		// The default SETTINGS_HEADER_TABLE_SIZE of HTTP/2.
		private static final int MAX_TABLE_SIZE = 4096;

		private final HpackHeadersEncoder primitives = new HpackHeadersEncoder();
		// Newest entry first, so entry i has index STATIC_TABLE.length + 1 + i.
		private final List<HpackHeader> dynamicTable = new ArrayList<>();
		private int tableSize;

		byte[] encode(List<HpackHeader> headers) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (HpackHeader header : headers) {
				int index = indexOf(header, true);
				if (index > 0) {
					// Indexed header field (6.1).
					primitives.writeInt(out, index, 7, 0x80);
					continue;
				}
				// Literal header field with incremental indexing (6.2.1).
				int nameIndex = indexOf(header, false);
				primitives.writeInt(out, Math.max(nameIndex, 0), 6, 0x40);
				if (nameIndex <= 0) {
					primitives.writeString(out, header.name);
				}
				primitives.writeString(out, header.value);
				add(header);
			}
			return out.toByteArray();
		}

		// The lowest index whose entry has the header's name (and value, if matchValue), or -1.
		private int indexOf(HpackHeader header, boolean matchValue) {
			for (int i = 0; i < STATIC_TABLE.length; i++) {
				if (matches(STATIC_TABLE[i], header, matchValue)) {
					return i + 1;
				}
			}
			for (int i = 0; i < dynamicTable.size(); i++) {
				if (matches(dynamicTable.get(i), header, matchValue)) {
					return STATIC_TABLE.length + 1 + i;
				}
			}
			return -1;
		}

		private static boolean matches(HpackHeader entry, HpackHeader header, boolean matchValue) {
			return entry.name.equals(header.name) && (!matchValue || entry.value.equals(header.value));
		}

		// Adds an entry, first evicting the oldest ones until it fits (RFC 7541, 4.4). An entry
		// larger than the whole table empties it and is not added.
		private void add(HpackHeader header) {
			int size = header.size();
			while (!dynamicTable.isEmpty() && tableSize + size > MAX_TABLE_SIZE) {
				tableSize -= dynamicTable.remove(dynamicTable.size() - 1).size();
			}
			if (size <= MAX_TABLE_SIZE) {
				dynamicTable.add(0, header);
				tableSize += size;
			}
		}
	}
}
