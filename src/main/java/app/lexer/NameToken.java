package app.lexer;

import app.SourceContext;

/**
 * Keeps the source it was read from.
 */
final class NameToken extends Token {

    final SourceContext context;

    NameToken(String text, SourceContext context) {
        super(text);
        this.context = context;
    }
}
