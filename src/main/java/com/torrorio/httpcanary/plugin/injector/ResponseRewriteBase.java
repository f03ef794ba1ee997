/*
 * Applies a configured status line and a list of header rules to response packets.
 * ResponseRewriter calls applyStatusRewrite from its status-line callback and applyHeaderRewrites
 * from its header callback, and handles bodies itself.
 */
package com.torrorio.httpcanary.plugin.injector;

import android.text.TextUtils;

import com.github.valrelia.netbare.http.packet.Http1HeadersPacket;
import com.github.valrelia.netbare.http.packet.Http1StatusLinePacket;
import com.torrorio.common.util.IntParser;
import com.torrorio.httpcanary.plugin.HttpRewritePlugin;
import com.torrorio.httpcanary.ui.action.RewriteKeyValue;

import java.util.List;

abstract class ResponseRewriteBase implements HttpRewritePlugin {

    /**
     * Expected as three digits, one separator and a reason; null leaves status lines as received.
     */
    private final String statusLine;
    private final List<RewriteKeyValue> rewrites;

    ResponseRewriteBase(String statusLine, List<RewriteKeyValue> rewrites) {
        this.statusLine = statusLine;
        this.rewrites = rewrites;
    }

    /**
     * TYPE_DISABLE rules remove the entry at key and index, TYPE_CUSTOM rules set key to value at
     * that index, and other types are skipped, all in list order through one editor. Null or empty
     * rules leave the packet untouched, and the method returns the same packet object it was
     * given.
     */
    final Http1HeadersPacket applyHeaderRewrites(Http1HeadersPacket header) {
        if (rewrites != null && rewrites.size() > 0) {
            final Http1HeadersPacket.Editor editor = header.edit();

            for (RewriteKeyValue r : rewrites) {
                if (r.type == RewriteKeyValue.TYPE_DISABLE) {
                    editor.remove(r.key, r.index);
                } else if (r.type == RewriteKeyValue.TYPE_CUSTOM) {
                    editor.set(r.key, r.value, r.index);
                }
            }
        }

        return header;
    }

    final Http1StatusLinePacket applyStatusRewrite(Http1StatusLinePacket line) {
        // A line of four characters or fewer has no reason and leaves the line unchanged.
        if (statusLine != null && statusLine.length() > 4) {
            // Expects a three-digit code, one separator, then the reason; "404 Not Found" gives
            // 404 and "Not Found".
            final int code = IntParser.parseInt(statusLine.substring(
                0, 3), -1);
            final String reason = statusLine.substring(4);
            // A failed parse gives -1 and skips the rewrite, so "abc OK" leaves the line as
            // received; an empty reason also skips it.
            if (code != -1 && !TextUtils.isEmpty(reason)) {
                final Http1StatusLinePacket.Editor editor =
                    new Http1StatusLinePacket.Editor(line, (byte) 0);
                // A parsed value of zero or less, as from "000 OK", throws
                // IllegalArgumentException with the decoded message followed by the code, instead
                // of being applied.
                if (code <= 0) {
                    throw new IllegalArgumentException(decodeString(0, 22, -6743) + code);
                }
                // The editor's packet gets the new code and reason and is returned in place of the
                // incoming line.
                editor.packet.code = code;
                editor.packet.reason = reason;
                line = editor.packet;
            }
        }

        return line;
    }

    // region Encoded strings
    private static short[] encodedStrings = {-6660, -6713, -6712, -6709, -6715, -6708, -6775, -6691, -6714, -6775,
            -6694, -6708, -6691, -6775, -6710, -6714, -6707, -6708, -6775, -6691, -6714, -6775};

    /**
     * XORs each entry from start up to end with mask to form one char; range 0 to 22 gives the
     * message prefix for invalid codes.
     */
    private static String decodeString(int start, int end, int mask) {
        final char[] c = new char[end - start];
        for(int j = 0; j < end - start; j++) {
            c[j] = (char) (mask ^ encodedStrings[start + j]);
        }
        return new String(c);
    }
    // endregion
}
