package app.lexer;

final class CharLiteralToken extends Token {

    CharLiteralToken(String text) {
        super(text);
    }
}
