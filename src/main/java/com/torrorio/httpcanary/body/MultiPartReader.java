package com.torrorio.httpcanary.body;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads the parts of a multipart body: check {@link #startsWithBoundary()} once, then for each
 * {@link #nextPart()} read its headers with {@link #readPartHeaders()} and its data with
 * {@link #writePart(OutputStream)}.
 */
public final class MultiPartReader {

    private static final byte CR = '\r';
    private static final byte LF = '\n';
    private static final byte DASH = '-';

    private final InputStream input;
    /** "--" and the boundary, as it opens the body. */
    private final byte[] boundary;
    /** CRLF, "--" and the boundary, as it ends each part's data. */
    private final byte[] delimiter;
    /**
     * @param flags no flag is defined; callers pass 0
     */
    public MultiPartReader(InputStream input, byte[] boundary, byte flags) {
        this.boundary = new byte[boundary.length + 2];
        this.boundary[0] = DASH;
        this.boundary[1] = DASH;
        System.arraycopy(boundary, 0, this.boundary, 2, boundary.length);
        this.delimiter = new byte[this.boundary.length + 2];
        this.delimiter[0] = CR;
        this.delimiter[1] = LF;
        System.arraycopy(this.boundary, 0, this.delimiter, 2, this.boundary.length);
        this.input = input;
    }

    /**
     * Reads the body's first bytes and tells whether they are the boundary. The bytes read are
     * consumed either way.
     */
    public boolean startsWithBoundary() throws IOException {
        byte[] head = new byte[boundary.length];
        int total = 0;
        while (total < head.length) {
            int read = input.read(head, total, head.length - total);
            if (read == -1) {
                return false;
            }
            total += read;
        }
        return Arrays.equals(head, boundary);
    }

    /**
     * After a boundary: true if a part follows it, false at the closing boundary ("--") or the end
     * of the body.
     */
    public boolean nextPart() throws IOException {
        int first = input.read();
        if (first == -1 || first == DASH && input.read() == DASH) {
            return false;
        }
        // Skips the rest of the boundary line.
        int b = first;
        while (b != LF) {
            b = input.read();
            if (b == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the part's header lines up to the blank line that ends them, and returns them, each
     * ended by CRLF; empty if the part has none.
     */
    public String readPartHeaders() throws IOException {
        ByteArrayOutputStream headers = new ByteArrayOutputStream();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = input.read()) != -1) {
            if (b == LF) {
                byte[] text = line.toByteArray();
                int length = text.length > 0 && text[text.length - 1] == CR ? text.length - 1 : text.length;
                if (length == 0) {
                    break;
                }
                headers.write(text, 0, length);
                headers.write(CR);
                headers.write(LF);
                line.reset();
            } else {
                line.write(b);
            }
        }
        return headers.toString(StandardCharsets.ISO_8859_1.name());
    }

    /**
     * Writes the part's data to out, up to the boundary that ends it; the boundary itself is
     * consumed, not written.
     */
    public void writePart(OutputStream out) throws IOException {
        byte[] window = new byte[delimiter.length];
        int filled = 0;
        int b;
        while ((b = input.read()) != -1) {
            if (filled == window.length) {
                out.write(window[0]);
                System.arraycopy(window, 1, window, 0, window.length - 1);
                filled--;
            }
            window[filled++] = (byte) b;
            if (filled == window.length && Arrays.equals(window, delimiter)) {
                return;
            }
        }
        // The body ended without a closing boundary: what is held back is data.
        out.write(window, 0, filled);
    }
}
