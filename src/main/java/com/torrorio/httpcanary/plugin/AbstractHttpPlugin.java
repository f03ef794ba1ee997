package com.torrorio.httpcanary.plugin;

import com.github.valrelia.netbare.http.packet.ufc70_2;
import com.github.valrelia.netbare.http.packet.ufc71_2;
import com.github.valrelia.netbare.http.packet.ufc73;
import com.github.valrelia.netbare.http.packet.ufc74;
import com.github.valrelia.netbare.http.PacketSender;
import com.github.valrelia.netbare.http.HttpRequest;
import com.github.valrelia.netbare.http.HttpResponse;

/**
 * An HTTP plugin that sees each packet of a request and a response. By default every packet is
 * sent on unchanged; a subclass that overrides a hook and calls super keeps that.
 */
public abstract class AbstractHttpPlugin implements InterceptPlugin {

    private final String id;

    public AbstractHttpPlugin(String id) {
        this.id = id;
    }

    @Override
    public String id() {
        return id;
    }

    protected void onRequestLineInject(HttpRequest request, ufc73 packet, PacketSender executor) {
        executor.send(packet, request.session.reqFinished);
    }

    protected void onRequestHeaderInject(HttpRequest request, ufc70_2 packet, PacketSender executor) {
        executor.send(packet, request.session.reqFinished);
    }

    protected void onRequestBodyInject(HttpRequest request, ufc71_2 packet, PacketSender executor) {
        executor.send(packet, request.session.reqFinished);
    }

    protected void onResponseStatusInject(HttpResponse response, ufc74 packet, PacketSender executor) {
        executor.send(packet, response.session.resFinished);
    }

    protected void onResponseHeaderInject(HttpResponse response, ufc70_2 packet, PacketSender executor) {
        executor.send(packet, response.session.resFinished);
    }

    protected void onResponseBodyInject(HttpResponse response, ufc71_2 packet, PacketSender executor) {
        executor.send(packet, response.session.resFinished);
    }

    public void onRequestFinished(HttpRequest request) {
    }

    public void onResponseFinished(HttpResponse response) {
    }
}
