package com.torrorio.httpcanary.ui.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.TimeZone;

public class TimestampActivityTest {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    @Test
    public void secondsAndMillisGiveTheSameDateWhichConvertsBack() {
        String date = TimestampActivity.convert("1700000000", UTC);
        assertEquals(date, TimestampActivity.convert("1700000000000", UTC));
        assertEquals("1700000000000", TimestampActivity.convert(date, UTC));
    }

    @Test
    public void textThatIsNeitherIsRejected() {
        assertNull(TimestampActivity.convert("17000000000000", UTC));
        assertNull(TimestampActivity.convert("yesterday", UTC));
    }
}
