package com.github.valrelia.netbare.ssl;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Security;

/**
 * The key store format the engine keeps its keys in. Making one registers Bouncy Castle, which
 * serves that format, unless it is already registered.
 */
public final class ufc70_2 {

	private static final String KEY_STORE_TYPE = "BKS";

	public ufc70_2() {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/** The key store type, for KeyStore.getInstance. */
	public static String ﱰ() {
		return KEY_STORE_TYPE;
	}
}
