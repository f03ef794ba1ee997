package com.github.valrelia.netbare.ssl;

import javax.net.ssl.TrustManager;

/**
 * Gives the trust managers (the server certificates trusted) when connecting to a host.
 */
public interface TrustManagerProvider {

	/**
	 * @param host the host connected to.
	 * @param fallback whether a default may stand in when the host has none of its own.
	 * @return the trust managers, or null when there are none.
	 */
	TrustManager[] getTrustManagers(String host, boolean fallback);
}
