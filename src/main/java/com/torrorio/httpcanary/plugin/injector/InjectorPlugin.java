package com.torrorio.httpcanary.plugin.injector;

import com.github.valrelia.netbare.http.packet.Http1HeadersPacket;
import com.github.valrelia.netbare.http.packet.Http1Packet;
import com.github.valrelia.netbare.http.packet.Http1StatusLinePacket;
import com.github.valrelia.netbare.http.PacketSender;
import com.github.valrelia.netbare.http.HttpRequest;
import com.github.valrelia.netbare.http.HttpResponse;
import com.torrorio.httpcanary.db.HttpStaticInjector;
import com.torrorio.httpcanary.plugin.AbstractHttpPlugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The attached form of one rewrite rule. Each exchange whose URL starts with the rule's schema
 * gets its own RequestRewriter and ResponseRewriter, keyed by the exchange id; other exchanges
 * pass through unchanged.
 */
final class InjectorPlugin extends AbstractHttpPlugin {

    private final String name;
    private final HttpStaticInjector injector;
    private final Map<String, RequestRewriter> requestRewriters = new ConcurrentHashMap<>();
    private final Map<String, ResponseRewriter> responseRewriters = new ConcurrentHashMap<>();

    InjectorPlugin(String id, String name, HttpStaticInjector injector) {
        super(id);
        this.name = name;
        this.injector = injector;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public void onAttached() {
    }

    @Override
    public void onDetached() {
        for (RequestRewriter r : requestRewriters.values()) {
            r.release();
        }
        for (ResponseRewriter r : responseRewriters.values()) {
            r.release();
        }
        requestRewriters.clear();
        responseRewriters.clear();
    }

    private boolean matches(String url) {
        return url != null && injector.getSchema() != null && url.startsWith(injector.getSchema());
    }

    @Override
    protected void onRequestHeaderInject(HttpRequest request, Http1HeadersPacket packet, PacketSender executor) {
        if (!matches(request.getUrl())) {
            super.onRequestHeaderInject(request, packet, executor);
            return;
        }
        final RequestRewriter rewriter = new RequestRewriter(injector.getQueryParameters(),
                injector.getReqHeaders(), injector.getReqBodyRegulars() == null
                ? java.util.Collections.emptyList() : injector.getReqBodyRegulars());
        requestRewriters.put(request.getId(), rewriter);
        rewriter.onRequestHeader(request, packet, executor);
    }

    @Override
    protected void onRequestBodyInject(HttpRequest request, Http1Packet packet, PacketSender executor) {
        final RequestRewriter rewriter = requestRewriters.get(request.getId());
        if (rewriter == null) {
            super.onRequestBodyInject(request, packet, executor);
        } else {
            rewriter.onRequestBody(request, packet, executor);
        }
    }

    @Override
    protected void onResponseStatusInject(HttpResponse response, Http1StatusLinePacket packet, PacketSender executor) {
        if (!matches(response.session.url)) {
            super.onResponseStatusInject(response, packet, executor);
            return;
        }
        final ResponseRewriter rewriter = new ResponseRewriter(injector.getStatusLine(),
                injector.getResHeaders(), injector.getResBodyRegulars() == null
                ? java.util.Collections.emptyList() : injector.getResBodyRegulars());
        responseRewriters.put(response.getId(), rewriter);
        rewriter.onResponseStatusLine(response, packet, executor);
    }

    @Override
    protected void onResponseHeaderInject(HttpResponse response, Http1HeadersPacket packet, PacketSender executor) {
        final ResponseRewriter rewriter = responseRewriters.get(response.getId());
        if (rewriter == null) {
            super.onResponseHeaderInject(response, packet, executor);
        } else {
            rewriter.onResponseHeader(response, packet, executor);
        }
    }

    @Override
    protected void onResponseBodyInject(HttpResponse response, Http1Packet packet, PacketSender executor) {
        final ResponseRewriter rewriter = responseRewriters.get(response.getId());
        if (rewriter == null) {
            super.onResponseBodyInject(response, packet, executor);
        } else {
            rewriter.onResponseBody(response, packet, executor);
        }
    }

    @Override
    public void onRequestFinished(HttpRequest request) {
        final RequestRewriter rewriter = requestRewriters.remove(request.getId());
        if (rewriter != null) {
            rewriter.release();
        }
    }

    @Override
    public void onResponseFinished(HttpResponse response) {
        final ResponseRewriter rewriter = responseRewriters.remove(response.getId());
        if (rewriter != null) {
            rewriter.release();
        }
    }
}
