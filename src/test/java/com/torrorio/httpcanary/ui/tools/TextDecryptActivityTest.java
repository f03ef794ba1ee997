package com.torrorio.httpcanary.ui.tools;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrorio.httpcanary.ui.others.FreeCopyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Text handed over from a record detail is decoded as URL text; typed text is decoded as Base64. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TextDecryptActivityTest {

    @Test
    public void decodesHandedOverText() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextDecryptActivity.class)
                .putExtra(FreeCopyActivity.EXTRA_TEXT, "q%3Da%20b");
        TextDecryptActivity activity = Robolectric.buildActivity(TextDecryptActivity.class, intent).setup().get();
        ViewGroup content = (ViewGroup) ((ScrollView) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        TextView output = (TextView) content.getChildAt(3);
        content.getChildAt(1).performClick();
        assertEquals("q=a b", output.getText().toString());
        ((TextView) content.getChildAt(0)).setText("aGkh");
        content.getChildAt(2).performClick();
        assertEquals("hi!", output.getText().toString());
    }
}
