package app;

/**
 * Names the source a lexer reads, so tokens that carry it can tell where they came from.
 */
public final class SourceContext {

    public final String name;

    public SourceContext(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
