package app.lexer;

final class PlusToken extends Token {

    PlusToken() {
        super(null);
    }
}
