package com.github.valrelia.netbare.ssl;

import javax.net.ssl.TrustManager;

/**
 * Gives the trust managers (the server certificates trusted) when connecting to a host.
 */
public interface ufc78 {

	/**
	 * @param host the host connected to.
	 * @param fallback whether a default may stand in when the host has none of its own.
	 * @return the trust managers, or null when there are none.
	 */
	TrustManager[] ﱰ(String host, boolean fallback);
}
