package app.lexer;

/**
 * Keeps the symbol table that was current when it was read.
 */
final class ModifierToken extends Token {

    final SymbolTable symbols;

    ModifierToken(String text, SymbolTable symbols) {
        super(text);
        this.symbols = symbols;
    }
}
