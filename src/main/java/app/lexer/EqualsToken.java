package app.lexer;

final class EqualsToken extends Token {

    EqualsToken() {
        super(null);
    }
}
