package org.dorrenia.codec.armor;

import java.util.List;

/**
 * A named document: its headers (a list of Header) and its raw body.
 */
public final class Document {

    public final String name;
    public final List headers;
    public final byte[] body;

    public Document(String name, List headers, byte[] body) {
        this.name = name;
        this.headers = headers;
        this.body = body;
    }
}
