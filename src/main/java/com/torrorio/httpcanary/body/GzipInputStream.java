package com.torrorio.httpcanary.body;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Decompresses a GZIP body. A captured body may have been cut short; the data inflated before the
 * cut is returned and the cut reads as end of data.
 */
public final class GzipInputStream extends GZIPInputStream {

    public GzipInputStream(InputStream source) throws IOException {
        super(source);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        try {
            return super.read(buffer, offset, length);
        } catch (EOFException e) {
            return -1;
        }
    }
}
