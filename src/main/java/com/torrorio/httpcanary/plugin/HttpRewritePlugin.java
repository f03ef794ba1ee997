package com.torrorio.httpcanary.plugin;

import com.github.valrelia.netbare.http.packet.ufc70_2;
import com.github.valrelia.netbare.http.packet.ufc71_2;
import com.github.valrelia.netbare.http.packet.ufc73;
import com.github.valrelia.netbare.http.packet.ufc74;
import com.github.valrelia.netbare.http.ufc7c;
import com.github.valrelia.netbare.http.ufc86;
import com.github.valrelia.netbare.http.ufc88;

/**
 * Rewrites one exchange's packets on their way through. A rewriter handles one side; the hooks
 * it does not override send each packet on unchanged.
 */
public interface HttpRewritePlugin {

    /** Drops whatever the rewriter still holds; it sends nothing more afterwards. */
    void release();

    default void onRequestHeader(ufc86 chain, ufc70_2 header, ufc7c output) {
        output.ﱰ(header, chain.ﱱ.ﱿ);
    }

    default void onRequestBody(ufc86 chain, ufc71_2 body, ufc7c output) {
        output.ﱰ(body, chain.ﱱ.ﱿ);
    }

    default void onRequestTrailer(ufc86 chain, ufc73 trailer, ufc7c output) {
        output.ﱰ(trailer, chain.ﱱ.ﱿ);
    }

    default void onResponseStatusLine(ufc88 chain, ufc74 line, ufc7c output) {
        output.ﱰ(line, chain.ﱱ.ﲀ);
    }

    default void onResponseHeader(ufc88 chain, ufc70_2 header, ufc7c output) {
        output.ﱰ(header, chain.ﱱ.ﲀ);
    }

    default void onResponseBody(ufc88 chain, ufc71_2 body, ufc7c output) {
        output.ﱰ(body, chain.ﱱ.ﲀ);
    }
}
