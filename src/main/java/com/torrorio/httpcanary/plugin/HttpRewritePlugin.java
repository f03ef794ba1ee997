package com.torrorio.httpcanary.plugin;

import com.github.valrelia.netbare.http.packet.ufc70_2;
import com.github.valrelia.netbare.http.packet.ufc71_2;
import com.github.valrelia.netbare.http.packet.ufc73;
import com.github.valrelia.netbare.http.packet.ufc74;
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

    default void onRequestHeader(HttpRequest chain, ufc70_2 header, PacketSender output) {
        output.send(header, chain.session.reqFinished);
    }

    default void onRequestBody(HttpRequest chain, ufc71_2 body, PacketSender output) {
        output.send(body, chain.session.reqFinished);
    }

    default void onRequestTrailer(HttpRequest chain, ufc73 trailer, PacketSender output) {
        output.send(trailer, chain.session.reqFinished);
    }

    default void onResponseStatusLine(HttpResponse chain, ufc74 line, PacketSender output) {
        output.send(line, chain.session.resFinished);
    }

    default void onResponseHeader(HttpResponse chain, ufc70_2 header, PacketSender output) {
        output.send(header, chain.session.resFinished);
    }

    default void onResponseBody(HttpResponse chain, ufc71_2 body, PacketSender output) {
        output.send(body, chain.session.resFinished);
    }
}
