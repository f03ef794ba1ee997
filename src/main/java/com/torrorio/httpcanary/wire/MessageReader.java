/*
 * Runs FrameParser over an input stream on a dedicated thread and delivers decoded records to the
 * listener. start wraps the stream, creates the parser and launches the thread, so run works only
 * after it. stop sets the parser's flag, interrupts the thread and closes the stream so that a
 * blocked read fails and parsing ends.
 */
package com.torrorio.httpcanary.wire;

import com.torrorio.common.util.IoUtils;
import com.torrorio.httpcanary.body.WrappedInputStream;

import java.io.InputStream;

/**
 * Reads messages from an {@link InputStream} on its own thread until it is stopped or reading fails.
 */
public final class MessageReader implements Runnable {
    /**
     * Encoded table; decode builds the reader thread's name from it.
     */
    private static short[] STRINGS = {-7900, -7914, -7919, -7904, -7908, -7920, -7912, -7914, -7929, -7888, -7918, -7920,
            -7909, -7914, -7886, -7936, -7926, -7907, -7920, -7881, -7914, -7920, -7908, -7913, -7914, -7935};
    private FrameParser parser;
    private Thread thread;
    private final FrameListener listener;
    private InputStream input;

    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (STRINGS[start + index] ^ key);
        }
        return new String(chars);
    }

    public MessageReader(InputStream input, FrameListener listener) {
        this.input = input;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Requires start to have run first, because start creates the parser.
        parser.parseFrames(input, listener);
    }

    public void start() {
        input = new WrappedInputStream(input);
        parser = new FrameParser();
        thread = new Thread(this, decode(0, 26, -7821));
        thread.start();
    }

    public void stop() {
        if (parser != null) {
            parser.stopRequested = true;
        }
        if (thread != null) {
            thread.interrupt(); // Interrupt the blocking input stream reader.
        }
        // Closing the stream is what ends a read that is blocked inside parseFrames.
        IoUtils.closeQuietly(input);
    }
}
