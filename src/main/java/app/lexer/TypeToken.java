package app.lexer;

/**
 * Keeps the symbol table that was current when it was read.
 */
final class TypeToken extends Token {

    final SymbolTable symbols;

    TypeToken(String text, SymbolTable symbols) {
        super(text);
        this.symbols = symbols;
    }
}
