package app.lexer;

final class DotToken extends Token {

    DotToken() {
        super(null);
    }
}
