package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SystemConfigTest {

    @Test
    public void loadsDefaultsAndCachesMessages() {
        SystemConfig config = new SystemConfig();
        assertEquals(5 * 1024 * 1024, config.maxFileSize);
        assertSame(config.getMessages(), config.getMessages());
        assertFalse(Label.VALUE_1.toString().isEmpty());
        assertNotEquals(Label.VALUE_1.toString(), Label.VALUE_2.toString());
    }
}
