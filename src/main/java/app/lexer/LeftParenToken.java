package app.lexer;

final class LeftParenToken extends Token {

    LeftParenToken() {
        super(null);
    }
}
