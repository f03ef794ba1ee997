/*
 * Builds one HPACK header block from a captured request. It starts with three fixed entries from
 * the method, the request path and the url's scheme, then adds the request headers. A host entry
 * goes at the end when no header matched. Every block comes from one encoder kept for the life of
 * this object.
 */
package com.github.valrelia.netbare.http2;

import android.net.Uri;

import com.github.valrelia.netbare.http.packet.HttpHeader;
import com.torrorio.httpcanary.ext.CapturedRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Encodes the headers of a captured request into an HPACK header block.
 */
public final class Http2RequestHeaders {
	private static short[] encodedChars = { -1236, -1157, -1165, -1182, -1154, -1159, -1166, -6002, -5948, -5931, -5952, -5924, -3675, -3604, -3588, -3593, -3590, -3598, -3590, -6403, -6438, -6458, -6463, -7412, -7337, -7357, -7358, -7330, -7335, -7356, -7329, -7358, -7345, -1347, -1364, -2390, -2388, -2369, -2377, -2382, -2373, -2388, -2387, -8109, -8184, -8164, -8163, -8191, -8186, -8165, -8192, -8163, -8176 };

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

	private final Hpack.HpackHeadersEncoder headersEncoder;
	/**
	 * Reused on every encodeRequest call, so all blocks from one instance go through the same
	 * encoder.
	 */
	private final Hpack.HpackEncoder hpackEncoder;

	public Http2RequestHeaders() {
		this.headersEncoder = new Hpack.HpackHeadersEncoder();
		this.hpackEncoder = new Hpack.HpackEncoder();
	}

	public final byte[] encodeRequest(CapturedRequest request) throws IOException {
		Uri uri = Uri.parse(request.url);
		String path = request.getRequestPath();

		boolean hasHost = false;

		ArrayList<Hpack.HpackHeader> arrayList = new ArrayList();
		arrayList.add(new Hpack.HpackHeader(decrypt(0, 7, -1258), request.method.name()));
		arrayList.add(new Hpack.HpackHeader(decrypt(7, 12, -5964), path));
		// Uri.getScheme returns null when the url has no scheme.
		arrayList.add(new Hpack.HpackHeader(decrypt(12, 19, -3681), uri.getScheme()));
		for (HttpHeader header : request.reqHeaders) {

			// A header with this name is added again under another name at its own place in the
			// list, not moved to the front, and sets hasHost.
			if (decrypt(19, 23, -6475).equalsIgnoreCase(header.name)) {
				hasHost = true;
				arrayList.add(new Hpack.HpackHeader(decrypt(23, 33, -7370), header.value));
			}
			if (decrypt(33, 35, -1335).equalsIgnoreCase(header.name)) {
				if (decrypt(35, 43, -2338).equalsIgnoreCase(header.value)) {
					arrayList.add(new Hpack.HpackHeader(header.name, header.value));
				}
			}
			// Lowercasing with Locale.ROOT keeps the skip-list lookup independent of the device
			// locale.
			if (Hpack.REQUEST_SKIPPED_HEADERS.contains(header.name.toLowerCase(Locale.ROOT))) {
				continue;
			}
			arrayList.add(new Hpack.HpackHeader(header.name, header.value));
		}

		// Falls back to the request's host, appended after all other entries.
		if (!hasHost) {
			arrayList.add(new Hpack.HpackHeader(decrypt(43, 53, -8087), request.getHost()));
		}

		return this.hpackEncoder.encode(arrayList);
	}
}
