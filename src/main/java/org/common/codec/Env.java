package org.common.codec;

/**
 * Facts about the running environment that the codecs need.
 */
public final class Env {

    private Env() {
    }

    /** The platform line separator, or null when it is not set. */
    public static String getLineSeparator() {
        return System.getProperty("line.separator");
    }
}
