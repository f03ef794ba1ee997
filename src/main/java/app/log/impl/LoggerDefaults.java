package app.log.impl;

/**
 * What Logger falls back to when no logger class is configured.
 */
public final class LoggerDefaults {

    /** Class name of the logger created when the logger property is unset. */
    public static final String DEFAULT_LOGGER = StderrLogger.class.getName();

    private LoggerDefaults() {
    }
}
