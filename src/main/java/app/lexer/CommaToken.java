package app.lexer;

final class CommaToken extends Token {

    CommaToken() {
        super(null);
    }
}
