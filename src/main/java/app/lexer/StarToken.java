package app.lexer;

final class StarToken extends Token {

    StarToken() {
        super(null);
    }
}
