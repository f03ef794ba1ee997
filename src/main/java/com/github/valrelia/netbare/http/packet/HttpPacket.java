package com.github.valrelia.netbare.http.packet;

import com.github.valrelia.netbare.pipeline.Packet;

/**
 * A part of an HTTP message: a start line, a header block, body bytes or trailers.
 */
public abstract class HttpPacket implements Packet {
}
