/*
 * Builds a dialog of actions for a list of capture records, laid out in two columns inside the
 * inflated layout00ba container. The constructor calls the abstract buildItems and pads an odd
 * result with an EmptyActionItem. Each pair of items is bound to this dialog and placed in a
 * horizontal row of two equal-weight cells. buildItems runs inside this constructor, before any
 * subclass field initializers.
 */
package com.torrorio.httpcanary.ui.menu;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torrorio.httpcanary.capture.CaptureRecord;
import com.torrorio.httpcanary.ui.action.item.ListedAction;
import com.torrorio.httpcanary.ui.menu.item.common.EmptyActionItem;
import com.httpcanary.pro.R;

import java.util.List;

public abstract class MultiCaptureMenu extends androidx.appcompat.app.AppCompatDialog {
    protected final Activity activity;

    protected MultiCaptureMenu(Activity activity, List<CaptureRecord> records) {
        super(activity);
        this.activity = activity;

        // Used only to resolve layout params at inflate time; attachToRoot is false.
        ViewGroup parent = activity.getWindow().findViewById(android.R.id.content);
        ViewGroup actionSheet = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.layout00ba, parent, false);

        List<ListedAction> items = buildItems(activity, records);
        int size = items.size();
        // Padding needs a list that accepts add; for example, 3 items become 4, giving two rows,
        // while an empty list gives no rows.
        if (size % 2 != 0) {
            items.add(new EmptyActionItem(activity));
            size += 1;
        }
        for (int i = 0; i < size; i += 2) {
            LinearLayout rowLayout = new LinearLayout(actionSheet.getContext());
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Zero width with weight 1 splits the row evenly between the two cells.
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

            ListedAction item1 = items.get(i);
            item1.bindDialog(this);
            ListedAction item2 = items.get(i + 1);
            item2.bindDialog(this);

            rowLayout.addView(item1.getView(), rowLp);
            rowLayout.addView(item2.getView(), rowLp);
            actionSheet.addView(rowLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        setContentView(actionSheet);
    }

    /**
     * Implementations run during construction and should rely only on the activity and records
     * passed in.
     */
    public abstract List<ListedAction> buildItems(Activity activity, List<CaptureRecord> records);
}
