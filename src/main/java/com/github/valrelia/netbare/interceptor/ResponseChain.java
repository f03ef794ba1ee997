package com.github.valrelia.netbare.interceptor;

/**
 * The chain a response's packets run through, one interceptor after the other.
 */
public interface ResponseChain {
}
