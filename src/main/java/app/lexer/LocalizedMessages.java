package app.lexer;

import java.util.Locale;

/**
 * The messages of one locale; SystemConfig keeps one instance per locale.
 */
public final class LocalizedMessages {

    private final Locale locale;

    public LocalizedMessages(Locale locale) {
        this.locale = locale;
    }
}
