package org.dorrenia.codec.armor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.Base64;
import java.util.Collections;
import org.junit.Test;

public class ArmoredWriterTest {

    @Test
    public void writesHeaderLinesBodyAndFooter() throws Exception {
        byte[] body = new byte[60];
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        Document doc = new Document("TEST DOC", Collections.singletonList(new Header("Version", "1")), body);
        StringWriter sw = new StringWriter();
        ArmoredWriter writer = new ArmoredWriter(sw);
        writer.writeDocument(() -> doc);
        writer.flush();

        String[] lines = sw.toString().split(System.lineSeparator(), -1);
        assertEquals(7, lines.length); // header, key line, blank, 2 body lines, footer, trailing ""
        assertTrue(lines[0].contains("TEST DOC"));
        assertTrue(lines[1].startsWith("Version") && lines[1].endsWith("1"));
        assertEquals("", lines[2]);
        assertEquals(64, lines[3].length());
        assertEquals(Base64.getEncoder().encodeToString(body), lines[3] + lines[4]);
        assertTrue(lines[5].contains("TEST DOC"));
        assertTrue(lines[0].startsWith("-----") && lines[5].startsWith("-----"));
    }
}
