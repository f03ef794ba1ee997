package com.torrorio.httpcanary.plugin.injector;

import com.github.valrelia.netbare.http.packet.ufc70_2;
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

    final ufc70_2 applyHeaderRewrites(ufc70_2 header) {
        // Same rules as for responses: list order, DISABLE and CUSTOM only.
        if (headerRewrites != null && headerRewrites.size() > 0) {
            final ufc70_2.ufc70_3 editor = header.ﱲ();
            for (RewriteKeyValue r : headerRewrites) {
                if (r.type == RewriteKeyValue.TYPE_DISABLE) {
                    editor.ﱰ(r.key, r.index);
                } else if (r.type == RewriteKeyValue.TYPE_CUSTOM) {
                    editor.ﱰ(r.key, r.value, r.index);
                }
            }
        }
        return header;
    }
}
