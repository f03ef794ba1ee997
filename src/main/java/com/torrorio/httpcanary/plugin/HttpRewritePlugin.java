package com.torrorio.httpcanary.plugin;

import com.github.valrelia.netbare.http.packet.Http1HeadersPacket;
import com.github.valrelia.netbare.http.packet.Http1Packet;
import com.github.valrelia.netbare.http.packet.Http1RequestLinePacket;
import com.github.valrelia.netbare.http.packet.Http1StatusLinePacket;
import com.github.valrelia.netbare.http.PacketSender;
import com.github.valrelia.netbare.http.HttpRequest;
import com.github.valrelia.netbare.http.HttpResponse;

/**
 * Rewrites one exchange's packets on their way through. A rewriter handles one side; the hooks
 * it does not override send each packet on unchanged.
 */
public interface HttpRewritePlugin {

    /** Drops whatever the rewriter still holds; it sends nothing more afterwards. */
    void release();

    default void onRequestHeader(HttpRequest chain, Http1HeadersPacket header, PacketSender output) {
        output.send(header, chain.session.reqFinished);
    }

    default void onRequestBody(HttpRequest chain, Http1Packet body, PacketSender output) {
        output.send(body, chain.session.reqFinished);
    }

    default void onRequestTrailer(HttpRequest chain, Http1RequestLinePacket trailer, PacketSender output) {
        output.send(trailer, chain.session.reqFinished);
    }

    default void onResponseStatusLine(HttpResponse chain, Http1StatusLinePacket line, PacketSender output) {
        output.send(line, chain.session.resFinished);
    }

    default void onResponseHeader(HttpResponse chain, Http1HeadersPacket header, PacketSender output) {
        output.send(header, chain.session.resFinished);
    }

    default void onResponseBody(HttpResponse chain, Http1Packet body, PacketSender output) {
        output.send(body, chain.session.resFinished);
    }
}
