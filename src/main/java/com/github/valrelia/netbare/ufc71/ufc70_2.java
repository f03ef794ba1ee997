package com.github.valrelia.netbare.ufc71;

/**
 * The chain a request's packets run through, one interceptor after the other.
 */
public interface ufc70_2 {
}
