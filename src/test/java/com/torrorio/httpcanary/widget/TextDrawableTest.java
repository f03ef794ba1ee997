package com.torrorio.httpcanary.widget;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TextDrawableTest {

    @Test
    public void badgeWidthFollowsTheBuiltTextAndKeepsItsPadding() {
        TextDrawable drawable = new TextDrawable(RuntimeEnvironment.getApplication());
        drawable.setTextSize(30f);
        drawable.text = "";
        drawable.build();
        int empty = drawable.getIntrinsicWidth();
        drawable.text = "HTML";
        drawable.build();

        assertTrue(empty > 0);
        assertTrue(drawable.getIntrinsicWidth() > empty);
    }
}
