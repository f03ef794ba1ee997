package app.lexer;

final class CloseBraceToken extends Token {

    CloseBraceToken() {
        super(null);
    }
}
