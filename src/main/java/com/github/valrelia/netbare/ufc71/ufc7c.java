package com.github.valrelia.netbare.ufc71;

/**
 * A packet handed along an interceptor chain.
 */
public interface ufc7c {
}
