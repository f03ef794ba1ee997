package com.github.valrelia.netbare.http;

/**
 * One stream of an HTTP/2 connection. A connection keeps its streams by stream id, and a stream
 * is looked up by identity.
 */
public final class Http2Stream {
}
