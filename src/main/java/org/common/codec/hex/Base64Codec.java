package org.common.codec.hex;

import java.util.Base64;

/**
 * Standard Base64 (RFC 4648) with padding and without line breaks.
 */
public final class Base64Codec {

    private Base64Codec() {
    }

    public static byte[] encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }
}
