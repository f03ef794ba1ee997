package app.lexer;

final class LabelToken extends Token {

    LabelToken(String text) {
        super(text);
    }
}
