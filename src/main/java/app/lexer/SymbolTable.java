package app.lexer;

/**
 * The symbols known to one lexer run; the lexer hands it to the import, type and modifier tokens
 * it reads.
 */
final class SymbolTable {
}
