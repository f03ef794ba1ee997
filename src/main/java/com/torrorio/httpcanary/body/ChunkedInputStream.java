/*
 * Decodes an HTTP chunked transfer-coded body from the wrapped stream and hands callers only the
 * chunk data. Each read first checks how many data bytes are left in the current chunk. When none
 * are left, readChunkHeader consumes the CRLF after the previous chunk and parses the next hex
 * size line. On a zero size it also reads the trailer lines through a LineReader and marks the
 * stream finished. Reads are capped at the bytes left in the chunk, so framing bytes never reach
 * the caller.
 */
package com.torrorio.httpcanary.body;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class ChunkedInputStream extends InputStream {

    /**
     * Masked message text; decodeString recovers the characters by XORing each element with a
     * per-message key.
     */
    private static short[] encodedChars = {
            -959,-918,-905,-916,-919,-990,-911,-917,-904,
            -921,-990,-917,-911,-990,-906,-915,-915,-990,
            -914,-925,-912,-923,-921,-3573,-3524,-3524,
            -3551,-3524,-3474,-3545,-3552,-3474,-3539,
            -3546,-3525,-3552,-3547,-3474,-3541,-3552,
            -3539,-3551,-3542,-3545,-3552,-3543,-3474,
            -3527,-3546,-3545,-3550,-3541,-3474,-3524,
            -3541,-3537,-3542,-3545,-3552,-3543,-3474,
            -3526,-3524,-3537,-3545,-3550,-3541,-3524,
            -4523,-4510,-4510,-4481,-4510,-4560,-4487,
            -4482,-4560,-4493,-4488,-4507,-4482,-4485,
            -4560,-4491,-4482,-4493,-4481,-4492,-4487,
            -4482,-4489,-4548,-4560,-4491,-4504,-4512,
            -4491,-4493,-4508,-4491,-4492,-4560,-4532,
            -4482,-4560,-4505,-4495,-4509,-4560,-7764,
            -7765,-4312,-2514,-2535,-2535,-2556,-2535,
            -2485,-2558,-2555,-2485,-2552,-2557,-2530,
            -2555,-2560,-2485,-2546,-2555,-2552,-2556,
            -2545,-2558,-2555,-2548,-2489,-2485,-2546,
            -2541,-2533,-2546,-2552,-2529,-2546,-2545,
            -2485,-2505,-2535,-2485,-2532,-2550,-2536,
            -2485,-8406,-8403,-672
    };

    /**
     * Takes elements from offset up to, but not including, length, so length is an end index and
     * the result has length - offset characters.
     */
    private static String decodeString(int offset, int length, int key) {
        char[] chars = new char[length - offset];
        for(int i = 0; i < length - offset; i++)
            chars[i] = (char) ((int) encodedChars[offset + i] ^ key);
        return new String(chars);
    }

    private final InputStream source;
    /**
     * Data bytes still to be returned from the current chunk; zero or less means the next read
     * must parse a size line first.
     */
    private int chunkRemaining;
    /**
     * Set once the zero-size chunk and its trailers are consumed; after that, header reads return
     * at once and leave chunkRemaining at zero, so reads give -1.
     */
    boolean eof;
    /**
     * Counts the size lines parsed; every size line after the first is preceded by the CRLF that
     * ends the previous chunk's data.
     */
    private int lineCount;
    private TrailerReader trailers;

    public ChunkedInputStream(InputStream source) {
        this.source = source;
        this.trailers = new TrailerReader();
    }

    private void readChunkHeader() throws IOException {
        if (this.eof) {
            return;
        }
        if (this.lineCount > 0) {
            this.readCrlf();
        }
        this.chunkRemaining = 0;
        int b = 0;
        // Accumulates hex digits in either case, e.g. "1A" gives 1 * 16 + 10 = 26; the first other
        // byte, such as a CR or a ';' before an extension, ends the number.
        while ((b = this.source.read()) >= 0) {
            int digit = -1;
            if (b >= 48 && b <= 57) {
                digit = b - 48;
            } else if (b >= 97 && b <= 102) {
                digit = b - 97 + 10;
            } else if (b >= 65 && b <= 70) {
                digit = b - 65 + 10;
            }
            if (digit < 0) {
                break;
            }
            // 134217727 * 16 + 15 is exactly Integer.MAX_VALUE, so refusing any larger value
            // before the multiply keeps the size from overflowing int.
            if (this.chunkRemaining > 134217727) {
                throw new IOException(decodeString(0, 23, -1022));
            }
            this.chunkRemaining = this.chunkRemaining * 16 + digit;
        }
        // Skips the rest of the size line, extensions included, through its LF; end of input here
        // gives size zero, so the read reports end of stream without setting eof.
        while (b != 10) {
            b = this.source.read();
            if (b == -1) {
                this.chunkRemaining = 0;
                return;
            }
        }
        ++this.lineCount;
        // A zero size marks the last chunk; the trailer lines after it are read, and any failure
        // is rethrown with its cause kept.
        if (this.chunkRemaining == 0) {
            LineReader reader;
            try {
                reader = new LineReader(this.source);
                this.trailers.readTrailers(reader);
            }
            catch (IOException cause) {
                throw new IOException(decodeString(23, 68, -3506), cause);
            }
            this.eof = true;
        }
    }

    /**
     * Requires exactly CR then LF after the chunk data; the message reports the unexpected byte
     * both as a number and as a character, where -1 means end of input.
     */
    private void readCrlf() throws IOException {
        int b0 = this.source.read();
        if (b0 != 13) {
            throw new IOException(decodeString(112, 153, -2453) + b0 + decodeString(153, 155, -8438) + (char) b0 + decodeString(155, 156, -697));
        }
        int b1 = this.source.read();
        if (b1 != 10) {
            throw new IOException(decodeString(68, 109, -4592) + b1 + decodeString(109, 111, -7796) + (char) b1 + decodeString(111, 112, -4337));
        }
    }

    @Override
    public final int available() throws IOException {
        return this.source.available();
    }

    @Override
    public final void close() throws IOException {
        this.source.close();
    }

    @Override
    public final boolean markSupported() {
        return false;
    }

    @Override
    public final int read() throws IOException {
        // The chunk is used up, so the next size line is parsed; a size still at zero afterwards
        // means the body is over.
        if (this.chunkRemaining <= 0) {
            this.readChunkHeader();
            if (this.chunkRemaining <= 0) {
                return -1;
            }
        }
        --this.chunkRemaining;
        return this.source.read();
    }

    @Override
    public final int read(byte[] buffer, int offset, int count) throws IOException {
        if (count == 0) {
            return 0;
        }
        if (this.chunkRemaining <= 0) {
            this.readChunkHeader();
            if (this.chunkRemaining <= 0) {
                return -1;
            }
        }
        // Never asks for more than the current chunk holds, e.g. count 100 with 30 left reads at
        // most 30, and the next call parses the following size line.
        int toRead = count > this.chunkRemaining ? this.chunkRemaining : count;
        int read = this.source.read(buffer, offset, toRead);
        // A -1 from the source leaves the counter unchanged.
        if (read >= 0) {
            this.chunkRemaining -= read;
        }
        return read;
    }

    /**
     * Collects the trailer lines that follow the zero-size chunk, up to the blank line or the end
     * of input.
     */
    private static final class TrailerReader {

        private static short[] encodedChars = {
                -8669,-8698,-8703,-8694,-8625,-8698,-8676,-8625,
                -8677,-8704,-8704,-8625,-8701,-8704,-8703,-8696,
                -8625,-8680,-8697,-8698,-8701,-8694,-8625,
                -8675,-8694,-8690,-8693,-8698,-8703,-8696,
                -8625,-8697,-8694,-8690,-8693,-8694,-8675,
                -8676,-8637,-8625,-8701,-8698,-8702,-8698,
                -8677,-8625,-8613,-8609,-8618,-8615
        };

        private static String decodeString(int offset, int length, int key) {
            char[] chars = new char[length - offset];
            for(int i = 0; i < length - offset; i++)
                chars[i] = (char) ((int) encodedChars[offset + i] ^ key);
            return new String(chars);
        }

        /**
         * Trailer lines in arrival order, each with trailing whitespace removed; folded lines keep
         * their embedded line break.
         */
        List<String> lines;

        private TrailerReader() {
            this.lines = new ArrayList<String>();
        }

        /**
         * Reads one logical line per pass, building it in the LineReader's buffer, until a blank
         * line, the end of input or a line that trims to empty. A line ends at CRLF. When the byte
         * after the CRLF is not a space or tab, that byte already belongs to the next line, and
         * continued records that it has to be carried over.
         */
        final void readTrailers(LineReader reader) throws IOException {
            boolean continued = false;
            while (true) {
                String line = null;
                if (!reader.eof) {
                    // Starts from the bytes already in the buffer, which is either the one carried
                    // byte of the next line or nothing; a trailing CR is not counted until a
                    // non-LF byte follows it.
                    int lineLength = reader.pos;
                    boolean sawCarriageReturn = false;
                    boolean sawContentCharacter = false;
                    if (reader.pos > 0 && reader.buf[reader.pos - 1] == 13) {
                        --lineLength;
                        sawCarriageReturn = true;
                    }
                    while (true) {
                        int c;
                        // End of input ends the current line with no byte to carry.
                        if ((c = reader.source.read()) == -1) {
                            continued = false;
                            break;
                        }
                        reader.buf[reader.pos++] = (byte) c;
                        if (sawContentCharacter) {
                            // a line ended; anything but space or tab starts the next line
                            if (c != 32 && c != 9) {
                                continued = true;
                                break;
                            }
                            sawContentCharacter = false;
                            sawCarriageReturn = false;
                        }
                        // A CR is counted only when something other than LF follows it, so "a\rb"
                        // counts 3 while CR LF counts nothing.
                        if (c == 13) {
                            sawCarriageReturn = true;
                        } else if (c == 10 && sawCarriageReturn) {
                            // CRLF with no content before it is the blank line that closes the
                            // trailer section; nothing is added to lines.
                            if (lineLength == 0) {
                                reader.eof = true;
                                return;
                            }
                            sawContentCharacter = true;
                        } else {
                            ++lineLength;
                            if (sawCarriageReturn) {
                                ++lineLength;
                                sawCarriageReturn = false;
                            }
                        }
                        // Caps one logical line, folded parts included, at 4096 counted bytes.
                        if (lineLength > 4096) {
                            throw new IOException(decodeString(0, 50, -8593));
                        }
                        // When the 128-byte buffer fills, everything before a pending CR or CR LF
                        // is decoded into pending. Those line-break bytes are moved to the front
                        // so the end-of-line trimming below can still drop them.
                        if (reader.pos >= reader.buf.length) {
                            // bytes of a pending line break stay in the buffer
                            int newlineLength = 2;
                            if (!sawContentCharacter) {
                                newlineLength = sawCarriageReturn ? 1 : 0;
                            }
                            String appended = new String(reader.buf, 0, reader.pos - newlineLength, LineReader.charset);
                            if (reader.pending == null) {
                                reader.pending = new StringBuilder(appended);
                            } else {
                                reader.pending.append(appended);
                            }
                            System.arraycopy(reader.buf, reader.pos - newlineLength, reader.buf, 0, newlineLength);
                            reader.pos = newlineLength;
                        }
                    }
                    // The buffer ends with CR LF, plus the carried byte when continued is set; pos
                    // is moved back to the CR so none of these bytes is decoded into the line.
                    if (sawContentCharacter) {
                        reader.pos -= 2;
                        if (continued) {
                            --reader.pos;
                        }
                    }
                    // An empty buffer with nothing pending means the input ended with no bytes for
                    // this line.
                    if (reader.pending == null || reader.pending.length() == 0) {
                        if (reader.pos > 0) {
                            line = LineReader.trimTrailingWhitespace(reader.decodeBuffer(reader.pos));
                        } else {
                            reader.eof = true;
                        }
                    } else {
                        reader.pending.append(reader.decodeBuffer(reader.pos));
                        line = LineReader.trimTrailingWhitespace(reader.pending.toString());
                        reader.pending.setLength(0);
                    }
                    // The carried byte sits just past the CR LF at pos; moving it to the front
                    // makes it the first byte of the next line.
                    if (continued) {
                        System.arraycopy(reader.buf, reader.pos + 2, reader.buf, 0, 1);
                        reader.pos = 1;
                    } else {
                        reader.pos = 0;
                    }
                }
                // A null or empty line, including the null left once eof is set, ends the section.
                if (line == null || line.length() <= 0) break;
                this.lines.add(line);
            }
        }
    }
}
