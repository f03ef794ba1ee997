package com.torrorio.httpcanary.plugin.injector;

import com.github.valrelia.netbare.http.packet.Http1HeadersPacket;
import com.torrorio.httpcanary.plugin.HttpRewritePlugin;
import com.torrorio.httpcanary.ui.action.RewriteKeyValue;

import java.util.List;

/**
 * Header rewriting shared by request rewriters.
 */
abstract class RequestRewriteBase implements HttpRewritePlugin {

    final List<RewriteKeyValue> rewrites;
    private final List<RewriteKeyValue> headerRewrites;

    RequestRewriteBase(List<RewriteKeyValue> rewrites, List<RewriteKeyValue> headerRewrites) {
        this.rewrites = rewrites;
        this.headerRewrites = headerRewrites;
    }

    final Http1HeadersPacket applyHeaderRewrites(Http1HeadersPacket header) {
        // Same rules as for responses: list order, DISABLE and CUSTOM only.
        if (headerRewrites != null && headerRewrites.size() > 0) {
            final Http1HeadersPacket.Editor editor = header.edit();
            for (RewriteKeyValue r : headerRewrites) {
                if (r.type == RewriteKeyValue.TYPE_DISABLE) {
                    editor.remove(r.key, r.index);
                } else if (r.type == RewriteKeyValue.TYPE_CUSTOM) {
                    editor.set(r.key, r.value, r.index);
                }
            }
        }
        return header;
    }
}
