package com.torrorio.httpcanary.utils;

/**
 * Wildcard matching: '*' in the pattern stands for any run of characters, including none, so
 * "image/*" matches "image/png". All other characters match themselves, case-sensitively.
 */
public final class PathMatcher {

    private PathMatcher() {
    }

    public static boolean matches(String text, String pattern) {
        int t = 0, p = 0, star = -1, mark = 0;
        while (t < text.length()) {
            if (p < pattern.length() && pattern.charAt(p) != '*' && pattern.charAt(p) == text.charAt(t)) {
                t++;
                p++;
            } else if (p < pattern.length() && pattern.charAt(p) == '*') {
                star = p++;
                mark = t;
            } else if (star != -1) {
                p = star + 1;
                t = ++mark;
            } else {
                return false;
            }
        }
        while (p < pattern.length() && pattern.charAt(p) == '*') {
            p++;
        }
        return p == pattern.length();
    }
}
