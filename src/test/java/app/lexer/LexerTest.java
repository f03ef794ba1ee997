package app.lexer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import app.SourceContext;
import java.io.StringReader;
import org.junit.Test;

public class LexerTest {

    @Test
    public void tokenizesNamesAndNumbersAcrossLines() throws Exception {
        Lexer lexer = new Lexer(new StringReader("alpha 42\nbeta"));
        lexer.sourceContext = new SourceContext("test");

        NameToken first = (NameToken) lexer.nextToken();
        assertEquals("alpha", first.text);
        assertSame(lexer.sourceContext, first.context);
        assertEquals("42", ((NumberToken) lexer.nextToken()).text);
        assertEquals("beta", ((NameToken) lexer.nextToken()).text);
        assertNull(lexer.nextToken());
    }
}
