package app.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class LoggerTest {

    @Test
    public void defaultLoggerWritesToStderrAndDebugSuppressesWarnings() {
        Logger logger = Logger.getInstance();
        assertSame(logger, Logger.getInstance());
        PrintStream old = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try {
            logger.warn("first-warning");
            logger.setDebug(true);
            logger.warn("second-warning");
            logger.log("plain-message");
        } finally {
            logger.setDebug(false);
            System.setErr(old);
        }
        String out = err.toString();
        assertTrue(out.contains("first-warning"));
        assertFalse(out.contains("second-warning"));
        assertTrue(out.contains("plain-message"));
    }
}
