package com.github.valrelia.netbare.pipeline;

/**
 * A PING frame received on a connection.
 */
public interface PingEvent {
}
