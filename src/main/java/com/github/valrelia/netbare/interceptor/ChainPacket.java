package com.github.valrelia.netbare.interceptor;

/**
 * A packet handed along an interceptor chain.
 */
public interface ChainPacket {
}
