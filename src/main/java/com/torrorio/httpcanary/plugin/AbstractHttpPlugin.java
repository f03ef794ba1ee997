package com.torrorio.httpcanary.plugin;

import com.github.valrelia.netbare.http.packet.ufc70_2;
import com.github.valrelia.netbare.http.packet.ufc71_2;
import com.github.valrelia.netbare.http.packet.ufc73;
import com.github.valrelia.netbare.http.packet.ufc74;
import com.github.valrelia.netbare.http.ufc7c;
import com.github.valrelia.netbare.http.ufc86;
import com.github.valrelia.netbare.http.ufc88;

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

    protected void onRequestLineInject(ufc86 request, ufc73 packet, ufc7c executor) {
        executor.ﱰ(packet, request.ﱱ.ﱿ);
    }

    protected void onRequestHeaderInject(ufc86 request, ufc70_2 packet, ufc7c executor) {
        executor.ﱰ(packet, request.ﱱ.ﱿ);
    }

    protected void onRequestBodyInject(ufc86 request, ufc71_2 packet, ufc7c executor) {
        executor.ﱰ(packet, request.ﱱ.ﱿ);
    }

    protected void onResponseStatusInject(ufc88 response, ufc74 packet, ufc7c executor) {
        executor.ﱰ(packet, response.ﱱ.ﲀ);
    }

    protected void onResponseHeaderInject(ufc88 response, ufc70_2 packet, ufc7c executor) {
        executor.ﱰ(packet, response.ﱱ.ﲀ);
    }

    protected void onResponseBodyInject(ufc88 response, ufc71_2 packet, ufc7c executor) {
        executor.ﱰ(packet, response.ﱱ.ﲀ);
    }

    public void onRequestFinished(ufc86 request) {
    }

    public void onResponseFinished(ufc88 response) {
    }
}
