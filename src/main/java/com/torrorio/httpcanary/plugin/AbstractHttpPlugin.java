package com.torrorio.httpcanary.plugin;

import com.github.valrelia.netbare.http.packet.Http1HeadersPacket;
import com.github.valrelia.netbare.http.packet.Http1Packet;
import com.github.valrelia.netbare.http.packet.Http1RequestLinePacket;
import com.github.valrelia.netbare.http.packet.Http1StatusLinePacket;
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

    protected void onRequestLineInject(HttpRequest request, Http1RequestLinePacket packet, PacketSender executor) {
        executor.send(packet, request.session.reqFinished);
    }

    protected void onRequestHeaderInject(HttpRequest request, Http1HeadersPacket packet, PacketSender executor) {
        executor.send(packet, request.session.reqFinished);
    }

    protected void onRequestBodyInject(HttpRequest request, Http1Packet packet, PacketSender executor) {
        executor.send(packet, request.session.reqFinished);
    }

    protected void onResponseStatusInject(HttpResponse response, Http1StatusLinePacket packet, PacketSender executor) {
        executor.send(packet, response.session.resFinished);
    }

    protected void onResponseHeaderInject(HttpResponse response, Http1HeadersPacket packet, PacketSender executor) {
        executor.send(packet, response.session.resFinished);
    }

    protected void onResponseBodyInject(HttpResponse response, Http1Packet packet, PacketSender executor) {
        executor.send(packet, response.session.resFinished);
    }

    public void onRequestFinished(HttpRequest request) {
    }

    public void onResponseFinished(HttpResponse response) {
    }
}
