package app.lexer;

final class StringLiteralToken extends Token {

    StringLiteralToken(String text) {
        super(text);
    }
}
