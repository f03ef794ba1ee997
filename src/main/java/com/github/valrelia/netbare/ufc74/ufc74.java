package com.github.valrelia.netbare.ufc74;

/**
 * The transport protocol a captured connection runs over. Records store it by name and by ordinal,
 * so the constants keep this order.
 */
public enum ufc74 {
	TCP,
	UDP
}
