/*
 * Holds the reading state that the trailer parser works on directly: a 128-byte buffer with its
 * fill position, a StringBuilder for text decoded from a buffer that filled before its line ended,
 * and an end flag. Its two helpers decode the buffered bytes with a fixed charset and strip
 * trailing whitespace.
 */
package com.torrorio.httpcanary.body;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

final class LineReader {

    private static short[] encodedChars = {
            1276,1254,1274,1258,1165,1165,1152,1164,1258,1156
    };

    private static String decodeString(int offset, int length, int key) {
        char[] chars = new char[length - offset];
        for(int i = 0; i < length - offset; i++)
            chars[i] = (char) ((int) encodedChars[offset + i] ^ key);
        return new String(chars);
    }

    /**
     * Masked charset name used to decode the buffered bytes.
     */
    static final String charset = decodeString(0, 10, 1205);
    final byte[] buf;
    int pos;
    final InputStream source;
    StringBuilder pending;
    boolean eof;

    LineReader(InputStream in) {
        this.pending = null;
        this.pos = 0;
        this.eof = false;
        this.source = in;
        this.buf = new byte[128];
    }

    /**
     * Drops trailing characters at or below ' ', meaning spaces, tabs and control characters, so
     * "abc \t" becomes "abc"; the same string comes back when nothing is trimmed.
     */
    static String trimTrailingWhitespace(String s) {
        int len = s.length();
        int endIndex;
        for (endIndex = len; endIndex > 0; --endIndex) {
            if (s.charAt(endIndex - 1) > ' ') {
                break;
            }
        }
        return (endIndex < len) ? s.substring(0, endIndex) : s;
    }

    /**
     * Decodes the first len bytes of the buffer; zero gives an empty string without decoding.
     */
    final String decodeBuffer(int len) throws UnsupportedEncodingException {
        return (len != 0) ? new String(this.buf, 0, len, charset) : "";
    }
}
