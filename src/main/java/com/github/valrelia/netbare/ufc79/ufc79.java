package com.github.valrelia.netbare.ufc79;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Where the bytes a pipeline has let through are sent.
 */
public interface ufc79 {

	void ﱰ(ByteBuffer buffer) throws IOException;
}
