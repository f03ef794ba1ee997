package com.github.valrelia.netbare.http;

/**
 * Protocol versions of HTTP. toString() gives the text a start line carries, and parse() reads it
 * back. Constants are stored by name and by ordinal, so their order and names must not change.
 */
public enum HttpProtocol {
	HTTP_1_0("HTTP/1.0"),
	HTTP_1_1("HTTP/1.1"),
	HTTP_2("HTTP/2");

	private final String protocol;

	HttpProtocol(String protocol) {
		this.protocol = protocol;
	}

	/**
	 * Matches the text of toString() ignoring case; null or unmatched text gives null.
	 */
	public static HttpProtocol parse(String protocol) {
		if (protocol != null) {
			for (HttpProtocol value : values()) {
				if (value.protocol.equalsIgnoreCase(protocol.trim())) {
					return value;
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return protocol;
	}
}
