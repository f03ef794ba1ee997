package app.lexer;

final class CommentToken extends Token {

    CommentToken(String text) {
        super(text);
    }
}
