/*
 * Adapts the certificate import screen by supplying the format name and the file suffix it works
 * with. Both are read from a short masked table.
 */
package com.torrorio.httpcanary.ui.certificate;

public class CerCertificateParserActivity extends CertificateImportActivity {
    private static short[] encoded = {-1832, -1826, -1847, -8801, -8750, -8748, -8765};

    // Decodes an XOR-masked string from the table.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encoded[start + index] ^ key);
        }
        return new String(chars);
    }

    @Override
    protected final String getFormatName() {
        // The format is slice 0 to 3 and the suffix is slice 3 to 7, rebuilt on each call.
        return decode(0, 3, -1893);
    }

    @Override
    protected final String getFileSuffix() {
        return decode(3, 7, -8783);
    }
}
