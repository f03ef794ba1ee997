package com.github.valrelia.netbare.http;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One cookie as a Set-Cookie response header sets it.
 */
public class Cookie {

	/** The cookie's name. */
	public final String name;
	/** The cookie's value. */
	public final String value;
	/** The domain it is sent to: the Domain attribute, else the host that set it. */
	public String domain;
	/** The path it is sent for: the Path attribute, else "/". */
	public String path = "/";
	/** The SameSite attribute, null if none. */
	public String sameSite;
	/** Whether it is sent over HTTPS only. */
	public boolean secure;
	/** Whether scripts are kept from it. */
	public boolean httpOnly;

	private String expires;

	private Cookie(String name, String value, String host) {
		this.name = name;
		this.value = value;
		this.domain = host;
	}

	/**
	 * Parses a Set-Cookie value set by host; null if it names no cookie.
	 */
	public static Cookie parse(String host, String setCookie) {
		if (setCookie == null) {
			return null;
		}
		String[] parts = setCookie.split(";");
		int eq = parts[0].indexOf('=');
		if (eq <= 0 || parts[0].substring(0, eq).trim().isEmpty()) {
			return null;
		}
		Cookie cookie = new Cookie(parts[0].substring(0, eq).trim(), parts[0].substring(eq + 1).trim(), host);
		String maxAge = null;
		for (int i = 1; i < parts.length; i++) {
			String part = parts[i].trim();
			int at = part.indexOf('=');
			String name = (at < 0 ? part : part.substring(0, at)).trim().toLowerCase(Locale.US);
			String value = at < 0 ? "" : part.substring(at + 1).trim();
			switch (name) {
				case "domain":
					if (!value.isEmpty()) {
						cookie.domain = value.startsWith(".") ? value.substring(1) : value;
					}
					break;
				case "path":
					if (value.startsWith("/")) {
						cookie.path = value;
					}
					break;
				case "expires":
					cookie.expires = value;
					break;
				case "max-age":
					maxAge = value;
					break;
				case "samesite":
					cookie.sameSite = value;
					break;
				case "secure":
					cookie.secure = true;
					break;
				case "httponly":
					cookie.httpOnly = true;
					break;
				default:
					break;
			}
		}
		// Max-Age wins over Expires.
		if (maxAge != null) {
			try {
				SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				cookie.expires = format.format(new Date(System.currentTimeMillis() + Long.parseLong(maxAge) * 1000L));
			} catch (NumberFormatException ignored) {
				// An unreadable Max-Age is left out, as if not given.
			}
		}
		return cookie;
	}

	/**
	 * When the cookie expires, as an HTTP date; null for a cookie that lasts the session.
	 */
	public String getExpires() {
		return expires;
	}
}
