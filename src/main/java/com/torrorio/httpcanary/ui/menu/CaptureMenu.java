/*
 * Builds a dialog of actions for one capture record, laid out as a two-column grid inside the
 * inflated layout00ba container. The constructor calls the abstract buildItems and pads an odd
 * count with an EmptyActionItem. It then binds every item to this dialog and adds the items in
 * pairs to horizontal rows of equal weight. Because buildItems runs inside the superclass
 * constructor, subclass field initializers have not run yet when it is called.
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

public abstract class CaptureMenu extends androidx.appcompat.app.AppCompatDialog {
    protected final Activity activity;

    protected CaptureMenu(Activity activity, CaptureRecord record) {
        super(activity);
        this.activity = activity;

        // The parent only lets inflate resolve layout params; attachToRoot is false, so the
        // container is not added to the activity.
        ViewGroup parent = activity.getWindow().findViewById(android.R.id.content);
        ViewGroup actionSheet = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.layout00ba, parent, false);

        List<ListedAction> items = buildItems(activity, record);
        int size = items.size();
        // The list from buildItems must accept add when its count is odd; for example, 5 items
        // become 6 and fill 3 rows, while an empty list gives no rows.
        if (size % 2 != 0) {
            items.add(new EmptyActionItem(activity));
            size += 1;
        }
        for (int i = 0; i < size; i += 2) {
            LinearLayout rowLayout = new LinearLayout(actionSheet.getContext());
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            // A zero width with weight 1 gives each of the two cells half the row; both cells
            // share this one params object.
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
     * Runs during construction, so implementations should rely only on the arguments passed in.
     */
    public abstract List<ListedAction> buildItems(Activity activity, CaptureRecord record);
}
