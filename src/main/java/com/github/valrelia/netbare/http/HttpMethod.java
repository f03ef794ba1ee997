package com.github.valrelia.netbare.http;

/**
 * Request methods of HTTP. UNKNOWN stands for a method that none of the others names.
 * Constants are stored by name and by ordinal, so their order and names must not change.
 */
public enum HttpMethod {
	UNKNOWN,
	GET,
	POST,
	PUT,
	DELETE,
	HEAD,
	OPTIONS,
	TRACE,
	CONNECT,
	PATCH;

	/**
	 * Matches the method name ignoring case; null or an unmatched name gives UNKNOWN.
	 */
	public static HttpMethod parse(String method) {
		if (method != null) {
			for (HttpMethod value : values()) {
				if (value.name().equalsIgnoreCase(method.trim())) {
					return value;
				}
			}
		}
		return UNKNOWN;
	}

	/**
	 * GET and HEAD carry no request body; a null method is taken as no body either.
	 */
	public static boolean permitsRequestBody(HttpMethod method) {
		return method != null && method != GET && method != HEAD;
	}
}
