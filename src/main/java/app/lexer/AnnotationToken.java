package app.lexer;

final class AnnotationToken extends Token {

    AnnotationToken(String text) {
        super(text);
    }
}
