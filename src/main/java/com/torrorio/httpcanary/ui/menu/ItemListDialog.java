/*
 * Shows the actions from the abstract buildItems as a single column of full-width rows inside the
 * inflated layout00ba container. Each item is bound to this dialog before its view is added. When
 * CollectionUtils.isEmpty reports the list empty, the dialog shows an empty container. buildItems
 * is called from this constructor, so subclass field initializers have not run yet when it runs.
 */
package com.torrorio.httpcanary.ui.menu;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torrorio.common.util.CollectionUtils;
import com.torrorio.httpcanary.ui.action.item.ListedAction;
import com.httpcanary.pro.R;

import java.util.List;

public abstract class ItemListDialog extends androidx.appcompat.app.AppCompatDialog {
    protected final Activity activity;

    protected ItemListDialog(Activity activity) {
        super(activity);
        this.activity = activity;

        LayoutInflater inflater = LayoutInflater.from(activity);
        ViewGroup parent = activity.getWindow().findViewById(android.R.id.content);
        ViewGroup actionSheet = (ViewGroup) inflater.inflate(R.layout.layout00ba, parent, false);

        List<ListedAction> items = buildItems(activity);
        // Skips the loop when the list is empty, so nothing is added in that case.
        if (!CollectionUtils.isEmpty(items)) {
            for (int i = 0; i < items.size(); i++) {
                ListedAction item = items.get(i);
                item.bindDialog(this);
                View itemView = item.getView();
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                actionSheet.addView(itemView, lp);
            }
        }
        setContentView(actionSheet);
    }

    public abstract List<ListedAction> buildItems(Activity activity);
}
