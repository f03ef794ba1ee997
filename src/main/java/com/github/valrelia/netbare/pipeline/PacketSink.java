package com.github.valrelia.netbare.pipeline;

import java.io.IOException;

/**
 * Where the packets of one exchange are written to.
 *
 * @param <C> the context of the exchange, as getContext() gives it
 * @param <I> the packets the exchange reads from its source
 * @param <O> the packets written to this sink
 */
public interface PacketSink<C, I extends Packet, O extends Packet> {

	C getContext();

	void write(O packet) throws IOException;
}
