package org.dorrenia.codec.armor;

/**
 * One key/value line written between an armored document's header line and its body.
 */
public final class Header {

    public final String key;
    public final String value;

    public Header(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
