package com.torrorio.httpcanary.plugin;

import com.github.valrelia.netbare.http.packet.Http1HeadersPacket;
import com.github.valrelia.netbare.http.packet.Http1Packet;
import com.github.valrelia.netbare.http.packet.Http1RequestLinePacket;
import com.github.valrelia.netbare.http.packet.Http1StatusLinePacket;
import com.github.valrelia.netbare.http.PacketSender;
import com.github.valrelia.netbare.http.HttpInterceptor;
import com.github.valrelia.netbare.http.HttpInterceptorFactory;
import com.github.valrelia.netbare.http.HttpRequest;
import com.github.valrelia.netbare.http.HttpRequestChain;
import com.github.valrelia.netbare.http.HttpResponse;
import com.github.valrelia.netbare.http.HttpResponseChain;
import com.github.valrelia.netbare.interceptor.Request;
import com.github.valrelia.netbare.interceptor.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each packet of an exchange through the HTTP plugins attached when the connection began,
 * in the order PluginManager lists them. Each plugin's executor hands what it sends to the next
 * plugin, and after the last one on down the chain, so a plugin may change, hold back, make or
 * drop packets. Each plugin is told when a message has ended.
 */
public final class PluginInterceptor implements HttpInterceptor {

    private final List<AbstractHttpPlugin> plugins = new ArrayList<>();
    /** The size of the start line last sent on, per side, for where the body starts. */
    private int requestLine;
    private int responseLine;

    private PluginInterceptor() {
        for (InterceptPlugin plugin : PluginManager.Holder.getInstance().getAttachedHandlers()) {
            if (plugin instanceof AbstractHttpPlugin) {
                plugins.add((AbstractHttpPlugin) plugin);
            }
        }
    }

    public static HttpInterceptorFactory factory() {
        return PluginInterceptor::new;
    }

    @Override
    public void intercept(com.github.valrelia.netbare.interceptor.RequestChain request, com.github.valrelia.netbare.interceptor.ChainPacket packet) {
        request((HttpRequestChain) request, 0, (Http1Packet) packet);
    }

    @Override
    public void intercept(com.github.valrelia.netbare.interceptor.ResponseChain response, com.github.valrelia.netbare.interceptor.ChainPacket packet) {
        response((HttpResponseChain) response, 0, (Http1Packet) packet);
    }

    private void request(HttpRequestChain chain, int index, Http1Packet packet) {
        if (index == plugins.size()) {
            // The record follows the line and header as sent on, which a plugin may have changed.
            if (packet instanceof Http1RequestLinePacket) {
                requestLine = packet.size();
            } else if (packet instanceof Http1HeadersPacket) {
                chain.getRequest().session.reqBodyOffset = requestLine + packet.size();
            }
            chain.proceed(packet);
            return;
        }
        AbstractHttpPlugin plugin = plugins.get(index);
        PacketSender executor = (next, last) -> request(chain, index + 1, next);
        if (packet instanceof Http1RequestLinePacket) {
            plugin.onRequestLineInject(chain.getRequest(), (Http1RequestLinePacket) packet, executor);
        } else if (packet instanceof Http1HeadersPacket) {
            plugin.onRequestHeaderInject(chain.getRequest(), (Http1HeadersPacket) packet, executor);
        } else {
            plugin.onRequestBodyInject(chain.getRequest(), packet, executor);
        }
    }

    private void response(HttpResponseChain chain, int index, Http1Packet packet) {
        if (index == plugins.size()) {
            if (packet instanceof Http1StatusLinePacket) {
                responseLine = packet.size();
                chain.getResponse().session.code = ((Http1StatusLinePacket) packet).code;
                chain.getResponse().session.reason = ((Http1StatusLinePacket) packet).reason;
            } else if (packet instanceof Http1HeadersPacket) {
                chain.getResponse().session.resBodyOffset = responseLine + packet.size();
            }
            chain.proceed(packet);
            return;
        }
        AbstractHttpPlugin plugin = plugins.get(index);
        PacketSender executor = (next, last) -> response(chain, index + 1, next);
        if (packet instanceof Http1StatusLinePacket) {
            plugin.onResponseStatusInject(chain.getResponse(), (Http1StatusLinePacket) packet, executor);
        } else if (packet instanceof Http1HeadersPacket) {
            plugin.onResponseHeaderInject(chain.getResponse(), (Http1HeadersPacket) packet, executor);
        } else {
            plugin.onResponseBodyInject(chain.getResponse(), packet, executor);
        }
    }

    @Override
    public void onRequestFinished(Request request) {
        for (AbstractHttpPlugin plugin : plugins) {
            plugin.onRequestFinished((HttpRequest) request);
        }
    }

    @Override
    public void onResponseFinished(Response response) {
        for (AbstractHttpPlugin plugin : plugins) {
            plugin.onResponseFinished((HttpResponse) response);
        }
    }
}
