package com.torrorio.httpcanary.body;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Buffers a dump stream for the readers, which take it a byte at a time. Closing it closes the
 * source, so a read blocked on another thread ends.
 */
public final class WrappedInputStream extends BufferedInputStream {

    public WrappedInputStream(InputStream source) {
        super(source);
    }
}
