package app.lexer;

final class KeywordToken extends Token {

    KeywordToken(String text) {
        super(text);
    }
}
