package com.github.valrelia.netbare.ssl;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Security;

/**
 * The key store format the engine keeps its keys in. Making one registers Bouncy Castle, which
 * serves that format, unless it is already registered.
 */
public final class KeyStoreFormat {

	private static final String KEY_STORE_TYPE = "BKS";

	public KeyStoreFormat() {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/** The key store type, for KeyStore.getInstance. */
	public static String getType() {
		return KEY_STORE_TYPE;
	}
}
