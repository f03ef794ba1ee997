package com.github.valrelia.netbare.ssl;

import javax.net.ssl.KeyManager;

/**
 * Gives the key managers (a client certificate) to offer when connecting to a host.
 */
public interface KeyManagerProvider {

	/**
	 * @param host the host connected to.
	 * @param fallback whether a default may stand in when the host has none of its own.
	 * @return the key managers, or null when there are none.
	 */
	KeyManager[] getKeyManagers(String host, boolean fallback);
}
