/*
 * Reads back the records that CacheDumpInterceptor writes, one per loop pass, validating each
 * header field before it hands the payload to a FrameListener according to its type. parseFrames
 * runs until stopRequested is seen between records or an IOException occurs. A protocol violation
 * is logged, while other I/O failures, such as a stream closed from another thread, end the loop
 * silently. Records are parsed strictly in sequence, so one malformed header stops the whole
 * parse.
 */
package com.torrorio.httpcanary.wire;

import com.torrorio.common.util.IntParser;
import com.torrorio.httpcanary.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.nio.ByteBuffer;

/**
 * A frame format:
 *
 * +--------+-----------+-----------+--------+-------------+---------+
 * | Op     | TS length | Timestamp | Type   | Payload len | Payload |
 * | 1 byte | 1 byte    | n bytes   | 1 byte | 4 bytes     | m bytes |
 * +--------+-----------+-----------+--------+-------------+---------+
 *
 * Op is 1 or 2, the timestamp is a decimal number string, the type is 1 to 5
 * and the payload length is a big-endian 32-bit integer.
 */
public final class FrameParser {
    /**
     * Encoded table; decode slices it into the exception messages.
     */
    private static short[] STRINGS = {-3875, -3849, -3846, -3844, -3909, -3854, -3864, -3909, -3854, -3851, -3859, -3846,
            -3849, -3854, -3841, -3935, -3909, -7253, -7292, -7289, -7269, -7283, -7224, -7272, -7287, -7285, -7293,
            -7283, -7268, -7224, -7286, -7267, -7282, -7282, -7283, -7270, -7224, -7292, -7283, -7290, -7281, -7268,
            -7296, -7224, -7295, -7269, -7224, -7295, -7290, -7266, -7287, -7292, -7295, -7284, -7214, -7224, -9201,
            -9177, -9167, -9167, -9181, -9179, -9177, -9118, -9170, -9177, -9172, -9179, -9162, -9174, -9118, -9173,
            -9167, -9118, -9173, -9172, -9164, -9181, -9170, -9173, -9178, -9096, -9118, -8008, -8043, -8036, -8055,
            -7988, -8059, -8033, -7988, -8059, -8062, -8038, -8051, -8064, -8059, -8056, -7978, -7988, -5863, -5852,
            -5856, -5848, -5779, -5829, -5844, -5855, -5832, -5848, -5779, -5852, -5826, -5779, -5852, -5853, -5829,
            -5844, -5855, -5852, -5847, -5769, -5779, -7938, -7997, -7993, -7985, -8054, -7994, -7985, -7996, -7987,
            -7970, -7998, -8054, -7997, -7975, -8054, -7997, -7996, -7972, -7989, -7994, -7997, -7986, -8048, -8054};
    /**
     * Volatile so that a stop set from another thread is visible to the loop, which checks it only
     * between records; a read that is already blocked needs the stream closed.
     */
    public volatile boolean stopRequested;

    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (STRINGS[start + index] ^ key);
        }
        return new String(chars);
    }

    public void parseFrames(InputStream input, FrameListener listener) {
        while (!stopRequested) {
            try {
                // Read the op code.
                boolean mask = true;
                // At end of stream read() returns -1, which fails this check, so even a clean end
                // of input is reported as a ProtocolException.
                int op = input.read();
                if (op != 1 && op != 2) {
                    throw new ProtocolException(decode(0, 17, -3941) + op);
                }

                // Read the length of the timestamp. Then Read the timestamp.
                int timestampLength = input.read();
                // Rejects zero and -1 (end of stream); as an unsigned byte the length is at most
                // 255.
                if (timestampLength <= 0) {
                    throw new ProtocolException(decode(123, 147, -8022) + timestampLength);
                }
                byte[] timestampBuffer = new byte[timestampLength];
                readFully(input, timestampBuffer);
                // The timestamp is stored as decimal digit text; non-positive results are rejected
                // below.
                long timestamp = IntParser.parseLong(new String(timestampBuffer));
                if (timestamp <= 0) {
                    throw new ProtocolException(decode(100, 123, -5811) + new String(timestampBuffer));
                }

                // Read the payload type and length. Then Read the payload.
                // The length is a big-endian 32-bit integer.
                int payloadLength;
                int payloadType = input.read();
                if (payloadType > 0 && payloadType <= 5) {
                    // Assembles four bytes big-endian; for example, 0, 0, 1, 44 gives 300.
                    payloadLength = (input.read() & 0xff) << 24
                                  | (input.read() & 0xff) << 16
                                  | (input.read() & 0xff) << 8
                                  | (input.read() & 0xff);
                } else {
                    throw new ProtocolException(decode(83, 100, -7956) + payloadType);
                }

                // Invalid payload length.
                if (payloadLength < 0) {
                    throw new ProtocolException(decode(56, 83, -9150) + payloadLength);
                }
                // The buffer can be shorter than payloadLength if the stream ends early.
                byte[] payloadBuffer = readPayload(input, payloadLength);

                if (payloadType == 1) {
                    // mask is true only for op 1, the request side as written by the interceptor.
                    mask = op == 1;
                    listener.onText(mask, timestamp, new String(payloadBuffer));
                } else if (payloadType == 2) {
                    mask = op == 1;
                    listener.onBinary(mask, timestamp, payloadBuffer);
                } else if (payloadType == 3) {
                    mask = op == 1;
                    listener.onPing(mask, timestamp, payloadBuffer);
                } else if (payloadType == 4) {
                    mask = op == 1;
                    listener.onPong(mask, timestamp, payloadBuffer);
                } else {
                    // Type 5 is close: the first two bytes are a big-endian status code and the
                    // rest is the reason text, empty if absent.
                    ByteBuffer buffer = ByteBuffer.wrap(payloadBuffer);
                    if (buffer.remaining() < 2) {
                        throw new ProtocolException(decode(17, 56, -7192) + buffer.remaining());
                    }
                    mask = op == 1;
                    listener.onClose(mask, timestamp, buffer.getShort(), buffer.hasRemaining()
                            ? new String(buffer.array(), buffer.position(), buffer.remaining()) : "");
                }
            } catch (IOException e) {
                // Only ProtocolException is logged; any other IOException, such as the one stop()
                // causes by closing the stream, just ends the loop.
                if (e instanceof ProtocolException) {
                    Logger.logError(e);
                }
                break;
            }
        }
    }

    private static byte[] readPayload(InputStream input, int length) throws IOException {
        // Initial capacity is capped at 8192 so a large declared length does not preallocate;
        // reading stops at end of stream and returns the bytes read so far.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int step = input.read(chunk, 0, Math.min(chunk.length, remaining));
            if (step == -1) {
                break;
            }
            out.write(chunk, 0, step);
            remaining -= step;
        }
        return out.toByteArray();
    }

    /**
     * Loops until the buffer is full or the stream ends; a short read is not reported, so unfilled
     * bytes stay zero.
     */
    private static void readFully(InputStream input, byte[] buffer) throws IOException {
        int total = 0, offset = 0, step;
        do {
            step = input.read(buffer, offset, buffer.length - offset);
            if (step == -1) {
                break;
            }
            total += step;
            offset += step;
        } while (total != buffer.length);
    }
}
