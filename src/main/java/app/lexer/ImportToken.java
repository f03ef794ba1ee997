package app.lexer;

/**
 * Keeps the symbol table that was current when it was read.
 */
final class ImportToken extends Token {

    final SymbolTable symbols;

    ImportToken(String text, SymbolTable symbols) {
        super(text);
        this.symbols = symbols;
    }
}
