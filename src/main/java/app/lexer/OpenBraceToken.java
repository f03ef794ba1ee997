package app.lexer;

final class OpenBraceToken extends Token {

    OpenBraceToken() {
        super(null);
    }
}
