package com.torrorio.httpcanary.model;

import com.torrorio.httpcanary.body.ChunkedInputStream;
import com.torrorio.httpcanary.body.ChunkedOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The codings of a Transfer-Encoding header that the app can undo and redo.
 */
public enum TransferEncoding {

    CHUNKED;

    /**
     * Reads a comma-separated header value. Codings other than chunked are left out, so a null
     * or empty value gives an empty list.
     */
    public static List<TransferEncoding> parse(String value) {
        final List<TransferEncoding> list = new ArrayList<>();
        if (value == null) {
            return list;
        }
        for (String token : value.split(",")) {
            if (token.trim().toLowerCase(Locale.US).equals("chunked")) {
                list.add(CHUNKED);
            }
        }
        return list;
    }

    /**
     * True when the header value ends the body by itself (chunked), so no Content-Length is
     * needed.
     */
    public static boolean implicitLength(String value) {
        return parse(value).contains(CHUNKED);
    }

    /**
     * Removes the chunk framing from what is read from in. A null or empty list returns in itself.
     */
    public static InputStream wrapInput(List<TransferEncoding> encodings, InputStream in)
            throws IOException {
        if (encodings != null && encodings.contains(CHUNKED)) {
            return new ChunkedInputStream(in);
        }
        return in;
    }

    /**
     * Writes what it gets to out as chunks; closing it writes the last chunk. A null or empty
     * list returns out itself.
     */
    public static OutputStream wrapOutput(List<TransferEncoding> encodings, OutputStream out)
            throws IOException {
        if (encodings != null && encodings.contains(CHUNKED)) {
            return new ChunkedOutputStream(out);
        }
        return out;
    }
}
