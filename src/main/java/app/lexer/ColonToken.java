package app.lexer;

final class ColonToken extends Token {

    ColonToken() {
        super(null);
    }
}
