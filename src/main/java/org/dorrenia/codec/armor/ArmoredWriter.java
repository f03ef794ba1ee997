/*
 * ArmoredWriter writes a Document as text: a header line built around the document name, optional
 * key/value header lines followed by a blank line, the Base64-encoded body wrapped into lines of
 * at most 64 characters, and a footer line built around the name. All output goes through the
 * inherited BufferedWriter, and each line ends with newLine().
 */
package org.dorrenia.codec.armor;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import org.common.codec.Env;
import org.common.codec.hex.Base64Codec;

public class ArmoredWriter extends BufferedWriter {

    private static short[] stringData = {-3306,-3306,-3306,-3306,-3306,-3207,-3202,-3204,-3214,-3211,-3301,-9669,-9669,-9669,-9669,-9669,-4793,-4771,-4185,-4185,-4185,-4185,-4185,-4145,-4156,-4146,-4182,-1353,-1353,-1353,-1353,-1353,};

    /**
     * Reusable buffer whose length sets the wrapped line width, 64 characters.
     */
    private char[] lineBuffer = new char[64];
    private final int lineSeparatorLength;

    private static String decodeString(int aX, int aY, int aKey) {
        char[] aChars = new char[aY - aX];
        for (int i = 0; i < aY - aX; i++) {
            aChars[i] = (char) (stringData[aX + i] ^ aKey);
        }
        return new String(aChars);
    }

    public ArmoredWriter(Writer aWriter) {
        super(aWriter);
        String ls = Env.getLineSeparator();
        lineSeparatorLength = (ls != null) ? ls.length() : 2; // default: CRLF
    }

    private void writeEncoded(byte[] body) throws IOException {
        byte[] encoded = Base64Codec.encode(body);
        // Steps through the encoded bytes 64 at a time; 100 encoded bytes give one line of 64 and
        // one of 36, and an empty encoding writes no body lines.
        for (int i = 0; i < encoded.length; i += lineBuffer.length) {
            int j = 0;
            while ((j != lineBuffer.length) && ((i+j) < encoded.length)) {
                // Base64 output is ASCII, so widening each byte to a char keeps it unchanged.
                lineBuffer[j] = (char) encoded[i+j];
                j++;
            }
            write(lineBuffer, 0, j);
            newLine();
        }
    }

    public void writeDocument(DocumentGenerator aGenerator) throws IOException {
        Document document = aGenerator.getDocument();

        StringBuilder line = new StringBuilder(decodeString(0,11,-3269)).append(document.name).append(decodeString(11,16,-9706));
        write(line.toString());
        newLine();

        List headers = document.headers;
        // The blank separator line is written only when at least one header exists.
        if (!headers.isEmpty()) {

            // Cabeçalhos:
            for (Iterator it = headers.iterator(); it.hasNext(); ) {
                Header header = (Header) it.next();
                write(header.key);
                write(decodeString(16,18,-4739));
                write(header.value);
                newLine();
            }

            // Linha em branco adicional:
            newLine();
        }

        // Corpo de documento:
        writeEncoded(document.body);

        // Rodapé do documento:
        line = new StringBuilder(decodeString(18,27,-4214)).append(document.name).append(decodeString(27,32,-1382));
        write(line.toString());
        newLine();
    }

}
