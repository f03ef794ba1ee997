/*
 * Sits between the HTTP/1 packet stream and subclasses: request and status lines are parked per
 * message id until the headers arrive. At that point sniffRequest or sniffResponse decides whether
 * the subclass hooks receive the line, the headers and the later body packets, or whether they go
 * to the PacketSender unchanged. Headers must arrive after their line for the same id, or an
 * IOException is rethrown unchecked. The finished callbacks drop any line still parked.
 */
package com.torrorio.httpcanary.plugin;

import android.util.ArrayMap;

import com.github.valrelia.netbare.http.packet.Http1HeadersPacket;
import com.github.valrelia.netbare.http.packet.Http1Packet;
import com.github.valrelia.netbare.http.packet.Http1RequestLinePacket;
import com.github.valrelia.netbare.http.packet.Http1StatusLinePacket;
import com.github.valrelia.netbare.http.PacketSender;
import com.github.valrelia.netbare.http.HttpRequest;
import com.github.valrelia.netbare.http.HttpResponse;

import java.io.IOException;
import java.util.Map;

/**
 * Holds back the request line and the status line until the headers arrive,
 * then decides per message whether the packets get injected or passed through.
 */

public abstract class AbstractLegacyHttpPlugin extends AbstractHttpPlugin {
    /**
     * Encoded text read only through decode; its two slices are used as error messages for a
     * missing line.
     */
    private static short[] encoded = {-9942, -9955, -9975, -9971, -9955, -9973, -9972, -9896, -9964, -9967, -9962, -9955, -9896, -9968, -9955, -9959, -9956, -9955, -9974, -9896, -9967, -9973, -9896, -9963, -9967, -9973, -9973, -9967, -9962, -9953, -9895, 18111, 18056, 18078, 18077, 18050, 18051, 18078, 18056, 18125, 18078, 18073, 18060, 18073, 18072, 18078, 18125, 18053, 18056, 18060, 18057, 18056, 18079, 18125, 18052, 18078, 18125, 18048, 18052, 18078, 18078, 18052, 18051, 18058, 18124};

    // XOR-decodes the chars of the encoded table in [start, end) with the given key.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int j = 0; j < end - start; j++) {
            chars[j] = (char) (AbstractLegacyHttpPlugin.encoded[start + j] ^ key);
        }
        return new String(chars);
    }

    /**
     * Lines are buffered here, keyed by request.getId(), until the matching header packet arrives.
     */
    private final Map<String, Http1RequestLinePacket> mRequestLinePackets;
    /**
     * Holds status lines keyed by response.getId(), taken out by onResponseHeaderInject.
     */
    private final Map<String, Http1StatusLinePacket> mResponseStatusPackets;

    public AbstractLegacyHttpPlugin(String id) {
        super(id);

        mRequestLinePackets = new ArrayMap<>();
        mResponseStatusPackets = new ArrayMap<>();
    }

    @Override
    public void onAttached() {
    }

    @Override
    public void onDetached() {
    }

    /**
     * The default hooks just forward, passing the session's finished flag, so a subclass only
     * overrides the ones it needs.
     */
    protected void onInjectRequestBodyPacket(HttpRequest request, Http1Packet packet, PacketSender executor) {
        executor.send(packet, request.session.reqFinished);
    }

    /**
     * The line goes before the headers to keep wire order; an override that skips sending
     * requestLine drops it from the stream.
     */
    protected void onInjectRequestHeaderPacket(HttpRequest request, Http1RequestLinePacket requestLine, Http1HeadersPacket packet, PacketSender executor) {
        executor.send(requestLine, request.session.reqFinished);
        executor.send(packet, request.session.reqFinished);
    }

    protected void onInjectResponseBodyPacket(HttpResponse response, Http1Packet packet, PacketSender executor) {
        executor.send(packet, response.session.resFinished);
    }

    protected void onInjectResponseHeaderPacket(HttpResponse response, Http1StatusLinePacket statusLine, Http1HeadersPacket packet, PacketSender executor) {
        executor.send(statusLine, response.session.resFinished);
        executor.send(packet, response.session.resFinished);
    }

    /**
     * The default false means nothing is routed to the hooks unless a subclass says so.
     */
    protected boolean sniffRequest(HttpRequest request) {
        return false;
    }

    protected boolean sniffResponse(HttpResponse response) {
        return false;
    }

    /**
     * One flag per plugin, not per id: each body packet follows the decision made at the most
     * recent headers, whichever message they belonged to.
     */
    private boolean mShouldInjectRequest;
    private boolean mShouldInjectResponse;

    @Override
    protected final void onRequestLineInject(HttpRequest request, Http1RequestLinePacket packet, PacketSender executor) {
        // A later line with the same id replaces the one still parked.
        mRequestLinePackets.put(request.getId(), packet);
    }

    @Override
    protected final void onRequestHeaderInject(HttpRequest request, Http1HeadersPacket packet, PacketSender executor) {
        try {
            // remove makes each parked line usable once; headers without a parked line end in an
            // IOException.
            Http1RequestLinePacket requestLine = mRequestLinePackets.remove(request.getId());
            if (requestLine == null) {
                throw new IOException(decode(0, 31, -9864));
            }
            if (sniffRequest(request)) {
                mShouldInjectRequest = true;
                onInjectRequestHeaderPacket(request, requestLine, packet, executor);
            } else {
                mShouldInjectRequest = false;
                executor.send(requestLine, request.session.reqFinished);
                executor.send(packet, request.session.reqFinished);
            }
        } catch (Throwable thrown) {
            // Lets the checked IOException, or anything thrown by the hooks, leave this method
            // without a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected final void onRequestBodyInject(HttpRequest request, Http1Packet packet, PacketSender executor) {
        // The flag starts false, so body packets seen before any headers pass straight through.
        if (mShouldInjectRequest) {
            onInjectRequestBodyPacket(request, packet, executor);
        } else {
            // Bypass if we don't want to inject this packet.
            executor.send(packet, request.session.reqFinished);
        }
    }

    @Override
    protected final void onResponseStatusInject(HttpResponse response, Http1StatusLinePacket packet, PacketSender executor) {
        mResponseStatusPackets.put(response.getId(), packet);
    }

    @Override
    protected final void onResponseHeaderInject(HttpResponse response, Http1HeadersPacket packet, PacketSender executor) {
        try {
            // Same one-time take as for requests; a missing status line raises the second decoded
            // message.
            Http1StatusLinePacket statusLine = mResponseStatusPackets.remove(response.getId());
            if (statusLine == null) {
                throw new IOException(decode(31, 65, 18157));
            }
            if (sniffResponse(response)) {
                mShouldInjectResponse = true;
                onInjectResponseHeaderPacket(response, statusLine, packet, executor);
            } else {
                mShouldInjectResponse = false;
                executor.send(statusLine, response.session.resFinished);
                executor.send(packet, response.session.resFinished);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected final void onResponseBodyInject(HttpResponse response, Http1Packet packet, PacketSender executor) {
        if (mShouldInjectResponse) {
            onInjectResponseBodyPacket(response, packet, executor);
        } else {
            // Bypass if we don't want to inject this packet.
            executor.send(packet, response.session.resFinished);
        }
    }

    @Override
    public void onRequestFinished(HttpRequest request) {
        // Drops a line whose headers never came, so it is not held after the message ends.
        mRequestLinePackets.remove(request.getId());
    }

    @Override
    public void onResponseFinished(HttpResponse response) {
        mResponseStatusPackets.remove(response.getId());
    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
