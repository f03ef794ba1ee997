package com.github.valrelia.netbare.interceptor;

/**
 * The chain a request's packets run through, one interceptor after the other.
 */
public interface RequestChain {
}
