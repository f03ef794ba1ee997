package com.torrorio.httpcanary.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PathMatcherTest {

    @Test
    public void wildcardSubtype() {
        assertTrue(PathMatcher.matches("image/png", "image/*"));
        assertTrue(PathMatcher.matches("video/mp4", "*/*"));
        assertFalse(PathMatcher.matches("text/html", "image/*"));
    }
}
