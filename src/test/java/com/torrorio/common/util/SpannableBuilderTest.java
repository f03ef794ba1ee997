package com.torrorio.common.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.text.style.ForegroundColorSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpannableBuilderTest {

    @Test
    public void endSpanKeepsTheNextTextOutOfTheColourSpan() {
        SpannableBuilder builder = new SpannableBuilder("Host").setTextColor(0xff0000ff).endSpan().append(": a");
        ForegroundColorSpan[] spans = builder.spannable.getSpans(0, builder.spannable.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, builder.spannable.getSpanStart(spans[0]));
        assertEquals(4, builder.spannable.getSpanEnd(spans[0]));
        assertEquals("Host: a", builder.spannable.toString());
    }
}
