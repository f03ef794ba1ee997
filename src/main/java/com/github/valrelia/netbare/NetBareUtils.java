package com.github.valrelia.netbare;

import java.io.Closeable;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Small helpers the capture engine shares.
 */
public final class NetBareUtils {

	/** The blank line that ends an HTTP/1 header block. */
	public static final byte[] HEADER_END = {'\r', '\n', '\r', '\n'};

	/** A domain name: dot-separated labels of letters, digits and inner hyphens, ending in a letter label. */
	private static final Pattern DOMAIN = Pattern.compile(
			"^([a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?$");

	private NetBareUtils() {
	}

	/** Closes it, if there is one, ignoring a failure to close. */
	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException ignored) {
		}
	}

	/** Whether the text is a valid domain name. */
	public static boolean isDomain(String domain) {
		return domain != null && domain.length() <= 253 && DOMAIN.matcher(domain).matches();
	}
}
