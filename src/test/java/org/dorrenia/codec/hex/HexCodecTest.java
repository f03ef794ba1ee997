package org.dorrenia.codec.hex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import org.junit.Test;

public class HexCodecTest {

    @Test
    public void encodesAndDecodesWithWhitespace() throws Exception {
        HexCodec codec = new HexCodec();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(6, codec.encode(new byte[] {0x00, (byte) 0xAB, -1}, 3, out));
        assertEquals("00abff", out.toString("US-ASCII"));

        ByteArrayOutputStream back = new ByteArrayOutputStream();
        assertEquals(3, codec.decode(" 00 A\tB\r\nff \n", back));
        assertArrayEquals(new byte[] {0x00, (byte) 0xAB, -1}, back.toByteArray());
    }

    @Test(expected = IOException.class)
    public void rejectsNonHexDigit() throws Exception {
        new HexCodec().decode("0g", new ByteArrayOutputStream());
    }
}
