package com.torrorio.httpcanary.plugin.injector;

import com.torrorio.httpcanary.model.ContentInfo;

/**
 * Says whether a body can be rewritten by the text rules of the rewriters: it must have content,
 * not be multipart, and be of a textual media type.
 */
final class BodyRewriteChecker {

    private BodyRewriteChecker() {
    }

    static boolean isSupported(ContentInfo ci) {
        if (ci == null || ci.type == null || !ci.hasContent() || ci.isMultiPart()) {
            return false;
        }
        final String type = ci.type.type();
        final String subtype = ci.type.subtype();
        if ("text".equals(type)) {
            return true;
        }
        return subtype != null && (subtype.contains("json") || subtype.contains("xml")
                || subtype.contains("javascript") || subtype.equals("x-www-form-urlencoded"));
    }
}
