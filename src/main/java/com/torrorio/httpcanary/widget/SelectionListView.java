package com.torrorio.httpcanary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView that takes the clicks its adapter reports on views inside a row as clicks on that
 * row, and whose checked rows form a selection the back key can leave.
 */
public class SelectionListView extends ListView implements ItemClickListener {

    public SelectionListView(Context context) {
        super(context);
    }

    public SelectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectionListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onItemClick(View view, int position) {
        performItemClick(view, position, getItemIdAtPosition(position));
    }

    /**
     * Clears the checked rows. Returns false, doing nothing, when no row is checked.
     */
    public boolean exitSelection() {
        if (getCheckedItemCount() == 0) {
            return false;
        }
        clearChoices();
        requestLayout();
        return true;
    }
}
