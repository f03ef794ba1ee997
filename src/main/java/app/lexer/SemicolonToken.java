package app.lexer;

final class SemicolonToken extends Token {

    SemicolonToken() {
        super(null);
    }
}
