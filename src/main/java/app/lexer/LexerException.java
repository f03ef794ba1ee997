package app.lexer;

/**
 * Thrown when the lexer cannot read its input.
 */
class LexerException extends Exception {

    LexerException(String message) {
        super(message);
    }
}
