/*
 * Adapts the key-store import screen by supplying the key-store type and the file suffix it works
 * with. Both are read from a short masked table.
 */
package com.torrorio.httpcanary.ui.certificate;

public class BksCertificateParserActivity extends KeyStoreImportActivity {
    private static short[] encoded = {-4947, -4956, -4932, -6995, -6943, -6936, -6928};

    // Decodes an XOR-masked string from the table.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encoded[start + index] ^ key);
        }
        return new String(chars);
    }

    @Override
    protected final String getKeyStoreType() {
        // The type is slice 0 to 3 and the suffix is slice 3 to 7, rebuilt on each call.
        return decode(0, 3, -4881);
    }

    @Override
    protected final String getFileSuffix() {
        return decode(3, 7, -7037);
    }
}
