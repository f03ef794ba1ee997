package app.lexer;

/**
 * One token read by the lexer: the matched text, or null for tokens the lexer makes without it.
 */
abstract class Token {

    final String text;

    Token(String text) {
        this.text = text;
    }
}
