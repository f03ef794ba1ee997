package com.torrorio.httpcanary.body;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A decoded body; {@link #isFinished()} tells whether a read has reached its end.
 */
public final class BodyInputStream extends FilterInputStream {

    private boolean finished;

    public BodyInputStream(InputStream source) {
        super(source);
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b == -1) {
            finished = true;
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = in.read(buffer, offset, length);
        if (read == -1) {
            finished = true;
        }
        return read;
    }

    /**
     * Whether a read has returned end of data.
     */
    public boolean isFinished() {
        return finished;
    }
}
