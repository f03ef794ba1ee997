package com.torrorio.httpcanary.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HexItemViewTest {

    @Test
    public void shortLastLineIsPaddedAndShowsUnprintableBytesAsDots() {
        byte[] data = new byte[20];
        data[16] = 'H';
        data[17] = 'i';
        data[18] = 0x00;
        data[19] = (byte) 0xFF;

        String line = HexItemView.formatLine(data, 16);

        StringBuilder expected = new StringBuilder("00000010  48 69 00 FF ");
        for (int i = 0; i < 12; i++) {
            expected.append("   ");
        }
        assertEquals(expected.append("|Hi..|").toString(), line);
    }
}
