package org.dorrenia.codec.hex;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Turns bytes into text and back, writing the result to a stream.
 */
public interface Encoder {

    /** Encodes the first length bytes of data to out; returns the number of chars written. */
    int encode(byte[] data, int length, OutputStream out) throws IOException;

    /** Decodes src to out; returns the number of bytes written. */
    int decode(String src, OutputStream out) throws IOException;
}
