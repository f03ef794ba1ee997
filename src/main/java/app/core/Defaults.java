package app.core;

/**
 * Comparison patterns that settings start from: less-or-equal and approximately-equal.
 */
public enum Defaults {
    MENOR_IGUAL("<="),
    APROX_IGUAL("~=");

    public final String pattern;

    Defaults(String pattern) {
        this.pattern = pattern;
    }
}
