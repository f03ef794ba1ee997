package com.github.valrelia.netbare.ufc71;

/**
 * The chain a response's packets run through, one interceptor after the other.
 */
public interface ufc71_2 {
}
