package com.torrorio.httpcanary.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.httpcanary.pro.R;
import com.torrorio.httpcanary.AppStartTest;
import com.torrorio.httpcanary.db.Regular;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RegularPreviewTest {

    @Test
    public void theRulesOfABodyArePreviewedOnItsText() {
        AppStartTest.start();
        Intent intent = new Intent().putExtra(RewritePluginEditorBodyView.EXTRA_REGULAR_TEXT, "id=12&pin=345")
                .putParcelableArrayListExtra(RewritePluginEditorBodyView.EXTRA_REGULARS, new ArrayList<>(List.of(
                        new Regular(null, "digits", "\\d+", "#", true), new Regular(null, null, "pin", "key", false))));
        RegularListEditorActivity editor = Robolectric.buildActivity(RegularListEditorActivity.class, intent).setup().get();
        shadowOf(editor).clickMenuItem(2);
        Intent preview = shadowOf(editor).getNextStartedActivity();
        RegularPreviewActivity screen = Robolectric.buildActivity(RegularPreviewActivity.class, preview).setup().get();
        assertEquals("id=12&pin=345", ((TextView) screen.findViewById(R.id.id020f)).getText().toString());
        assertEquals("id=#&key=#", ((TextView) screen.findViewById(R.id.id020d)).getText().toString());
    }

    @Test
    public void aReplacementNamingAMissingGroupClosesThePreview() {
        AppStartTest.start();
        Intent intent = new Intent().putExtra(RewritePluginEditorBodyView.EXTRA_REGULAR_TEXT, "price=5")
                .putParcelableArrayListExtra(RewritePluginEditorBodyView.EXTRA_REGULARS, new ArrayList<>(List.of(
                        new Regular(null, "dollars", "\\d+", "$1", true))));
        RegularListEditorActivity editor = Robolectric.buildActivity(RegularListEditorActivity.class, intent).setup().get();
        shadowOf(editor).clickMenuItem(2);
        Intent preview = shadowOf(editor).getNextStartedActivity();
        RegularPreviewActivity screen = Robolectric.buildActivity(RegularPreviewActivity.class, preview).setup().get();
        assertTrue(screen.isFinishing());
    }
}
