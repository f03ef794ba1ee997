package com.github.valrelia.netbare.io;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Where the bytes a pipeline has let through are sent.
 */
public interface ByteSink {

	void write(ByteBuffer buffer) throws IOException;
}
