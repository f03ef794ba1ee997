package app.lexer;

final class SlashToken extends Token {

    SlashToken() {
        super(null);
    }
}
