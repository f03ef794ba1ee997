package com.github.valrelia.netbare.ip;

/**
 * The transport protocol a captured connection runs over. Records store it by name and by ordinal,
 * so the constants keep this order.
 */
public enum Protocol {
	TCP,
	UDP
}
