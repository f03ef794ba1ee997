package app.lexer;

final class NumberToken extends Token {

    NumberToken(String text) {
        super(text);
    }
}
