/*
 * Builds a decoded view of a message body and delegates every stream call to it. The constructor
 * skips a prefix of the source and limits the source to the declared length when one is given. It
 * then layers transfer-encoding and content-encoding decoders from the ContentInfo on top. Without
 * info, the source is used as is.
 */
package com.torrorio.httpcanary.body;

import com.torrorio.httpcanary.model.ContentEncoding;
import com.torrorio.httpcanary.model.ContentInfo;
import com.torrorio.httpcanary.model.TransferEncoding;

import java.io.IOException;
import java.io.InputStream;

public final class EncodedBodyInputStream extends InputStream {

    /**
     * Masked message text, recovered by decodeString with an XOR key.
     */
    private static short[] encodedChars = {
            7130,7160,7159,7097,7159,7158,7149,7097,
            7146,7154,7152,7145,7097,7149,7153,7164,
            7097,7153,7149,7149,7145,7097,7153,
            7164,7160,7165,7164,7147,7095
    };

    private static String decodeString(int offset, int length, int key) {
        char[] chars = new char[length - offset];
        for(int i = 0; i < length - offset; i++)
            chars[i] = (char) ((int) encodedChars[offset + i] ^ key);
        return new String(chars);
    }


    private InputStream body;

    public EncodedBodyInputStream(InputStream source, ContentInfo info, int skip) throws IOException {
        // InputStream.skip may skip fewer bytes than asked; any shortfall is an error, so the body
        // never starts at the wrong offset.
        if (skip != 0 && skip != source.skip(skip)) {
            throw new IOException(decodeString(0, 29, 7065));
        }
        if (info == null) {
            this.body = source;
            return;
        }
        InputStream in = source;
        // Only a positive length limits the stream; zero or a negative length leaves it unbounded.
        if (info.length > 0L) {
            in = new LengthLimitedInputStream(source, info.length);
        }
        try {
            // Transfer codings are removed first, and content codings are decoded on top of the
            // result.
            this.body = TransferEncoding.wrapInput(info.transferEncodings, in);
            this.body = ContentEncoding.wrapInput(info.contentEncodings, this.body);
        }
        catch (IOException e) {
            // If building either decoder fails, the body is read undecoded, still length-limited.
            this.body = in;
        }
    }

    @Override
    public final int available() throws IOException {
        return (this.body != null) ? this.body.available() : -1;
    }

    @Override
    public final void close() throws IOException {
        if (this.body != null) {
            this.body.close();
        }
    }

    @Override
    public final int read() throws IOException {
        return (this.body != null) ? this.body.read() : -1;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        return (this.body != null) ? this.body.read(buffer, offset, length) : -1;
    }

}
