package com.torrorio.httpcanary.plugin;

import com.github.valrelia.netbare.http.packet.ufc70_2;
import com.github.valrelia.netbare.http.packet.ufc71_2;
import com.github.valrelia.netbare.http.packet.ufc73;
import com.github.valrelia.netbare.http.packet.ufc74;
import com.github.valrelia.netbare.http.ufc7c;
import com.github.valrelia.netbare.http.ufc7d;
import com.github.valrelia.netbare.http.ufc7e;
import com.github.valrelia.netbare.http.ufc86;
import com.github.valrelia.netbare.http.ufc87;
import com.github.valrelia.netbare.http.ufc88;
import com.github.valrelia.netbare.http.ufc89;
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
public final class PluginInterceptor implements ufc7d {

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

    public static ufc7e factory() {
        return PluginInterceptor::new;
    }

    @Override
    public void ﱰ(com.github.valrelia.netbare.interceptor.RequestChain request, com.github.valrelia.netbare.interceptor.ChainPacket packet) {
        request((ufc87) request, 0, (ufc71_2) packet);
    }

    @Override
    public void ﱰ(com.github.valrelia.netbare.interceptor.ResponseChain response, com.github.valrelia.netbare.interceptor.ChainPacket packet) {
        response((ufc89) response, 0, (ufc71_2) packet);
    }

    private void request(ufc87 chain, int index, ufc71_2 packet) {
        if (index == plugins.size()) {
            // The record follows the line and header as sent on, which a plugin may have changed.
            if (packet instanceof ufc73) {
                requestLine = packet.ﱱ();
            } else if (packet instanceof ufc70_2) {
                chain.ﱰ().ﱱ.reqBodyOffset = requestLine + packet.ﱱ();
            }
            chain.ﱰ(packet);
            return;
        }
        AbstractHttpPlugin plugin = plugins.get(index);
        ufc7c executor = (next, last) -> request(chain, index + 1, next);
        if (packet instanceof ufc73) {
            plugin.onRequestLineInject(chain.ﱰ(), (ufc73) packet, executor);
        } else if (packet instanceof ufc70_2) {
            plugin.onRequestHeaderInject(chain.ﱰ(), (ufc70_2) packet, executor);
        } else {
            plugin.onRequestBodyInject(chain.ﱰ(), packet, executor);
        }
    }

    private void response(ufc89 chain, int index, ufc71_2 packet) {
        if (index == plugins.size()) {
            if (packet instanceof ufc74) {
                responseLine = packet.ﱱ();
                chain.ﱰ().ﱱ.ﱹ = ((ufc74) packet).ﱱ;
                chain.ﱰ().ﱱ.ﱺ = ((ufc74) packet).ﱲ;
            } else if (packet instanceof ufc70_2) {
                chain.ﱰ().ﱱ.resBodyOffset = responseLine + packet.ﱱ();
            }
            chain.ﱰ(packet);
            return;
        }
        AbstractHttpPlugin plugin = plugins.get(index);
        ufc7c executor = (next, last) -> response(chain, index + 1, next);
        if (packet instanceof ufc74) {
            plugin.onResponseStatusInject(chain.ﱰ(), (ufc74) packet, executor);
        } else if (packet instanceof ufc70_2) {
            plugin.onResponseHeaderInject(chain.ﱰ(), (ufc70_2) packet, executor);
        } else {
            plugin.onResponseBodyInject(chain.ﱰ(), packet, executor);
        }
    }

    @Override
    public void ﱰ(Request request) {
        for (AbstractHttpPlugin plugin : plugins) {
            plugin.onRequestFinished((ufc86) request);
        }
    }

    @Override
    public void ﱰ(Response response) {
        for (AbstractHttpPlugin plugin : plugins) {
            plugin.onResponseFinished((ufc88) response);
        }
    }
}
