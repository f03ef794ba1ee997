package com.torrorio.httpcanary;

import com.torrorio.httpcanary.utils.Logger;

/**
 * Small string helpers the screens and the data layer share.
 */
public final class FormatUtils {

    private FormatUtils() {
    }

    /** Returns the text as it is; callers pass already decoded labels and event names through it. */
    public static String format(String text) {
        return text;
    }

    public static void log(String message) {
        Logger.debug(message);
    }

    /** Undoes backslash escapes: {@code \n}, {@code \t}, {@code \r} become control characters, any other escaped character stands for itself. */
    public static String unescape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                out.append(next == 'n' ? '\n' : next == 't' ? '\t' : next == 'r' ? '\r' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** A file extension with one leading dot, as it is appended to a file name. */
    public static String ensureLeadingDot(String extension) {
        return extension.startsWith(".") ? extension : "." + extension;
    }
}
