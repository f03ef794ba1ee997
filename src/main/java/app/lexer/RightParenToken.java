package app.lexer;

final class RightParenToken extends Token {

    RightParenToken() {
        super(null);
    }
}
