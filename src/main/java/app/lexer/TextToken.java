package app.lexer;

final class TextToken extends Token {

    TextToken(String text) {
        super(text);
    }
}
