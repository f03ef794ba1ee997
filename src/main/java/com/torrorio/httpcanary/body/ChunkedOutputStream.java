/*
 * Encodes written bytes in HTTP chunked transfer coding. Bytes are collected in a fixed buffer,
 * and each time it fills, writeChunk emits the size in hex, CRLF, the data and CRLF, then empties
 * the buffer. close emits any remaining bytes as a final short chunk and writes the terminating
 * bytes. It then closes the target, or only flushes it when keepOpen is set.
 */
package com.torrorio.httpcanary.body;

import java.io.IOException;
import java.io.OutputStream;

public final class ChunkedOutputStream extends OutputStream {

    /**
     * Masked charset name, recovered by XORing each element with the key passed to decodeString.
     */
    private static short[] encodedChars = {
            5578,5592,5576,5570,5570
    };

    private static String decodeString(int offset, int length, int key) {
        char[] chars = new char[length - offset];
        for(int i = 0; i < length - offset; i++)
            chars[i] = (char) ((int) encodedChars[offset + i] ^ key);
        return new String(chars);
    }

    private static final String charset = decodeString(0, 5, 5515);
    private static final byte[] crlf = { 13, 10 };
    private static final byte[] lastChunk = { 48, 13, 10, 13, 10 };
    private final byte[] buffer;
    private final OutputStream out;
    private final boolean keepOpen;
    private int bufferLength;

    /**
     * Uses a 16384-byte buffer, so full chunks carry 16384 bytes and are written with size "4000";
     * closing this stream also closes the target.
     */
    public ChunkedOutputStream(OutputStream out) {
        this(out, 16384, false);
    }

    private ChunkedOutputStream(OutputStream out, int bufferSize, boolean keepOpen) {
        this.bufferLength = 0;
        this.out = out;
        this.buffer = new byte[bufferSize];
        this.keepOpen = keepOpen;
    }

    @Override
    public final void close() throws IOException {
        if (this.bufferLength > 0) {
            this.writeChunk();
        }
        this.out.write(lastChunk);
        if (this.keepOpen) {
            this.out.flush();
        }
        else {
            this.out.close();
        }
    }

    @Override
    public final void flush() throws IOException {
        this.out.flush();
    }

    @Override
    public final void write(int oneByte) throws IOException {
        if (this.bufferLength >= this.buffer.length) {
            this.writeChunk();
        }
        this.buffer[this.bufferLength++] = (byte) oneByte;
    }

    @Override
    public final void write(byte[] buffer, int offset, int count) throws IOException {
        if (buffer == null) {
            throw new NullPointerException();
        }
        // The offset + count < 0 test catches int overflow of the sum.
        if (offset < 0 || offset > buffer.length || count < 0 || offset + count > buffer.length || offset + count < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (count == 0) {
            return;
        }
        int newcount = count;
        // Fills the free space, emits a full chunk and repeats while the rest does not fit. E.g.
        // with a 16384-byte buffer already holding 10000 bytes, writing 20000 bytes: 6384 bytes
        // complete a chunk, and the remaining 13616 are only buffered.
        while (newcount > this.buffer.length - this.bufferLength) {
            System.arraycopy(buffer, offset + count - newcount, this.buffer, this.bufferLength, this.buffer.length - this.bufferLength);
            newcount -= this.buffer.length - this.bufferLength;
            this.bufferLength = this.buffer.length;
            this.writeChunk();
        }
        if (newcount > 0) {
            System.arraycopy(buffer, offset + count - newcount, this.buffer, this.bufferLength, newcount);
            this.bufferLength += newcount;
        }
    }

    private void writeChunk() throws IOException {
        // Integer.toHexString gives lowercase digits without leading zeros, e.g. 255 bytes become
        // "ff".
        this.out.write(Integer.toHexString(this.bufferLength).getBytes(charset));
        this.out.write(crlf);
        this.out.write(this.buffer, 0, this.bufferLength);
        this.out.write(crlf);
        this.bufferLength = 0;
    }
}
