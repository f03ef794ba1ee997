package org.dorrenia.codec.armor;

/**
 * Supplies the document that ArmoredWriter writes.
 */
public interface DocumentGenerator {

    Document getDocument();
}
