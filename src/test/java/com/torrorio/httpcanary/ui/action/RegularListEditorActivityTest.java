package com.torrorio.httpcanary.ui.action;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.httpcanary.pro.R;
import com.torrorio.httpcanary.db.Regular;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RegularListEditorActivityTest {

    @Test
    public void aRuleDeletedByLongClickIsLeftOutOfTheReturnedList() {
        ArrayList<Regular> rules = new ArrayList<>();
        rules.add(new Regular(null, "first", "a", "b", false));
        rules.add(new Regular(null, null, "c+", "d", true));
        Intent intent = new Intent()
                .putExtra(RewritePluginEditorBodyView.EXTRA_REGULAR_TEXT, "aacc")
                .putParcelableArrayListExtra(RewritePluginEditorBodyView.EXTRA_REGULARS, rules);
        ActivityController<RegularListEditorActivity> controller =
                Robolectric.buildActivity(RegularListEditorActivity.class, intent);
        controller.get().setTheme(R.style.AppTheme);
        RegularListEditorActivity activity = controller.setup().get();

        ListView listView = activity.findViewById(R.id.id0175);
        assertEquals(2, listView.getAdapter().getCount());
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(3);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        List<Regular> returned = shadow.getResultIntent()
                .getParcelableArrayListExtra(RewritePluginEditorBodyView.EXTRA_REGULARS);
        assertEquals(1, returned.size());
        assertEquals("c+", returned.get(0).match);
    }
}
