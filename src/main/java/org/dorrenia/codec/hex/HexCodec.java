/*
 * HexCodec converts bytes to lowercase hexadecimal and back. Encoding writes two digit bytes per
 * input byte from the digits table. Decoding maps characters through decodeTable, which the
 * constructor fills so that valid hex digits in either case map to 0 to 15 and every other ASCII
 * code maps to -1. Whitespace around digits is skipped, and an invalid character or an unpaired
 * final digit raises an IOException.
 */
package org.dorrenia.codec.hex;

import java.io.IOException;
import java.io.OutputStream;

public final class HexCodec implements Encoder {

    private static short[] stringData = {-4326,-4323,-4347,-4334,-4321,-4326,-4329,-4269,-4336,-4325,-4334,-4351,-4334,-4336,-4345,-4330,-4351,-4352,-4269,-4330,-4323,-4336,-4324,-4346,-4323,-4345,-4330,-4351,-4330,-4329,-4269,-4326,-4323,-4269,-4293,-4330,-4341,-4269,-4352,-4345,-4351,-4326,-4323,-4332,};

    protected final byte[] digits = {0X30, 0X31, 0X32, 0X33, 0X34, 0X35, 0X36,
                                     0X37, 0X38, 0X39, 0X61, 0X62, 0X63, 0X64,
                                     0X65, 0X66};
    /**
     * Indexed by ASCII code; entries stay 0xFF, which reads back as byte -1, unless set to a digit
     * value.
     */
    protected final byte[] decodeTable = new byte[128];

    private static String decodeString(int aX, int aY, int aKey) {
        char[] aChars = new char[aY - aX];
        for (int i = 0; i < aY - aX; i++) {
            aChars[i] = (char) (stringData[aX + i] ^ aKey);
        }
        return new String(aChars);
    }

    public HexCodec() {
        initTables();
    }

    private void initTables() {
        int i;
        for (i = 0; i < decodeTable.length; i++) {
            decodeTable[i] = (byte) 0xFF;
        }
        for (i = 0; i < digits.length; i++) {
            // Maps each lowercase digit character to its index, so 'c' (0x63) gets 12.
            decodeTable[digits[i]] = (byte) i;
        }
        // Uppercase letters reuse the lowercase values, so 'A' and 'a' both decode to 10.
        decodeTable['A'] = decodeTable['a'];
        decodeTable['B'] = decodeTable['b'];
        decodeTable['C'] = decodeTable['c'];
        decodeTable['D'] = decodeTable['d'];
        decodeTable['E'] = decodeTable['e'];
        decodeTable['F'] = decodeTable['f'];
    }

    private static boolean isWhitespace(char ch) {
        return ch == '\n' || ch == '\r' || ch == '\t' || ch == ' ';
    }

    private int nibble(char ch) {
        // Characters outside the 128-entry table also give -1 instead of an out-of-range index.
        return ch < decodeTable.length ? decodeTable[ch] : -1;
    }

    @Override
    public final int encode(byte[] data, int length, OutputStream out)
            throws IOException {
        length += 0;
        // Each byte is masked to 0 to 255 and split into high and low nibbles; 0xAB writes 'a'
        // then 'b'. The return value is the digit count, twice the input length.
        for (int i = 0; i < length; i++) {
            int value = data[i] & 0xFF;
            out.write(digits[value >>> 4]);
            out.write(digits[value & 0xF]);
        }
        return length * 2;
    }

    @Override
    public final int decode(String src, OutputStream out) throws IOException {
        int hi, lo;
        int count = 0;

        int length = src.length();

        // Consuma espaços no final da string:
        while ((length > 0) && isWhitespace(src.charAt(length-1))) {
            length--;
        }

        int i = 0;
        while (i < length) {

            // Consuma espaços até o 1º dígito do par:
            while ((i < length) && isWhitespace(src.charAt(i))) {
                i++;
            }

            // Converta o nibble mais significativo:
            hi = nibble(src.charAt(i++));

            // Consuma espaços até o 2º dígito do par:
            while ((i < length) && isWhitespace(src.charAt(i))) {
                i++;
            }

            // Converta o nibble menos significativo:
            lo = (i < length) ? nibble(src.charAt(i++)) : -1;

            // Empregue o OR bitwise para detectar
            //  eventuais caracteres inválidos:
            if ((hi | lo) < 0) {
                throw new IOException(decodeString(0,44,-4237));
            }

            // Transfira o byte para a saída:
            out.write((hi << 4) | lo);

            count++;
        }
        // count is the number of bytes written, and an empty or all-whitespace string returns 0.
        return count;
    }

}
