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

    default void onRequestHeader(HttpRequest request, Http1HeadersPacket header, PacketSender output) {
        output.send(header, request.session.reqFinished);
    }

    default void onRequestBody(HttpRequest request, Http1Packet body, PacketSender output) {
        output.send(body, request.session.reqFinished);
    }

    default void onRequestTrailer(HttpRequest request, Http1RequestLinePacket trailer, PacketSender output) {
        output.send(trailer, request.session.reqFinished);
    }

    default void onResponseStatusLine(HttpResponse response, Http1StatusLinePacket line, PacketSender output) {
        output.send(line, response.session.resFinished);
    }

    default void onResponseHeader(HttpResponse response, Http1HeadersPacket header, PacketSender output) {
        output.send(header, response.session.resFinished);
    }

    default void onResponseBody(HttpResponse response, Http1Packet body, PacketSender output) {
        output.send(body, response.session.resFinished);
    }
}
