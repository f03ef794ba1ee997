package app.settings;

/**
 * Base of the exceptions raised while reading an archive.
 */
public class ArchiveException extends Exception {

    protected ArchiveException(String message) {
        super(message);
    }
}
