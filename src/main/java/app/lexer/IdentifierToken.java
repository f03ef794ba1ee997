package app.lexer;

final class IdentifierToken extends Token {

    IdentifierToken(String text) {
        super(text);
    }
}
