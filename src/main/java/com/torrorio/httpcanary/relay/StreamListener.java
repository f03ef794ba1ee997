package com.torrorio.httpcanary.relay;

/**
 * Receives what {@link MessageDecoder} reads from a transport dump: the header once, then each
 * chunk of data in the order it was captured.
 */
public interface StreamListener {

    /**
     * The dump's header: the remote address and the port.
     */
    void onHeader(String address, int port);

    /**
     * One chunk of data; sent is true for data the client sent, false for data it received.
     */
    void onChunk(boolean sent, long time, byte[] chunk);
}
