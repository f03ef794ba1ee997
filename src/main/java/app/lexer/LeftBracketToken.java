package app.lexer;

final class LeftBracketToken extends Token {

    LeftBracketToken() {
        super(null);
    }
}
