package com.torrorio.httpcanary.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * The codings of a Content-Encoding header that the app can undo and redo. The header lists them
 * in the order they were applied, so both directions work from the last one back.
 */
public enum ContentEncoding {

    GZIP,
    DEFLATE;

    /**
     * Reads a comma-separated header value. Codings the app cannot handle (identity among them)
     * are left out, so a null or empty value gives an empty list.
     */
    public static List<ContentEncoding> parse(String value) {
        final List<ContentEncoding> list = new ArrayList<>();
        if (value == null) {
            return list;
        }
        for (String token : value.split(",")) {
            final String coding = token.trim().toLowerCase(Locale.US);
            if (coding.equals("gzip") || coding.equals("x-gzip")) {
                list.add(GZIP);
            } else if (coding.equals("deflate")) {
                list.add(DEFLATE);
            }
        }
        return list;
    }

    /**
     * Decodes the body read from in. A null or empty list returns in itself.
     */
    public static InputStream wrapInput(List<ContentEncoding> encodings, InputStream in)
            throws IOException {
        if (encodings == null) {
            return in;
        }
        for (int i = encodings.size() - 1; i >= 0; i--) {
            in = encodings.get(i) == GZIP ? new GZIPInputStream(in) : new InflaterInputStream(in);
        }
        return in;
    }

    /**
     * Encodes what is written before it reaches out; the stream must be closed to finish the
     * encoded data. A null or empty list returns out itself.
     */
    public static OutputStream wrapOutput(List<ContentEncoding> encodings, OutputStream out)
            throws IOException {
        if (encodings == null) {
            return out;
        }
        for (int i = encodings.size() - 1; i >= 0; i--) {
            out = encodings.get(i) == GZIP ? new GZIPOutputStream(out) : new DeflaterOutputStream(out);
        }
        return out;
    }
}
