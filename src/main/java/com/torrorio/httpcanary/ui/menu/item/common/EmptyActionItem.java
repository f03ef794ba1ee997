package com.torrorio.httpcanary.ui.menu.item.common;

import android.app.Activity;
import android.view.View;

import com.torrorio.httpcanary.ui.action.item.ListedAction;

/**
 * Blank cell that fills the last row of a two-column action sheet. Tapping it does nothing.
 */
public final class EmptyActionItem extends ListedAction {

    public EmptyActionItem(Activity activity) {
        super(new View(activity));
    }

    @Override
    public void onClick(View v) {
    }
}
