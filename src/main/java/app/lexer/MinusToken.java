package app.lexer;

final class MinusToken extends Token {

    MinusToken() {
        super(null);
    }
}
