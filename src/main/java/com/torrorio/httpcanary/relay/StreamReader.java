/*
 * Runs MessageDecoder.readMessages on its own thread and passes results to the listener. start
 * creates the decoder, wraps the input in WrappedInputStream and starts the thread. stop sets the
 * decoder's stopped flag, interrupts the thread and closes the stream, so a blocked read fails and
 * the chunk loop ends. run depends on start having created the decoder.
 */
package com.torrorio.httpcanary.relay;

import com.torrorio.common.util.IoUtils;
import com.torrorio.httpcanary.body.WrappedInputStream;

import java.io.InputStream;

/**
 * 从 {@link java.io.InputStream} 中读取消息并回调。
 */
public final class StreamReader implements Runnable {

    /**
     * XORs each short of encoded from start (inclusive) to end (exclusive) with key; the thread
     * name comes from here.
     */
    private static short[] encoded = {-6126,-6092,-6105,-6104,-6091,-6090,-6103,-6092,-6094,-6139,-6105,-6107,-6098,-6109,-6137,-6091,-6081,-6104,-6107,-6142,-6109,-6107,-6103,-6110,-6109,-6092};private static String decode(int start,int end,int key){char[] c=new char[end-start];for(int j=0;j<end-start;j++) c[j]=(char)(encoded[start+j]^key);return new String(c);}

    private final StreamListener listener;
    private InputStream input;
    private Thread thread;
    public MessageDecoder decoder;

    public StreamReader(InputStream input, StreamListener listener) {
        this.input = input;
        this.listener = listener;
    }

    @Override
    public void run() {
        decoder.readMessages(input, listener);
    }

    public void start() {
        decoder = new MessageDecoder();
        // The field now holds the wrapper, so stop closes the wrapper, not just the raw stream.
        input = new WrappedInputStream(input);
        thread = new Thread(this, decode(0,26,-6074));
        thread.start();
    }

    /**
     * Before start, the null checks skip the decoder and thread, and only the original stream is
     * closed.
     */
    public void stop() {
        if (decoder != null) {
            decoder.stopped = true;
        }
        if (thread != null) {
            thread.interrupt();
        }
        IoUtils.closeQuietly(input);
    }

}
