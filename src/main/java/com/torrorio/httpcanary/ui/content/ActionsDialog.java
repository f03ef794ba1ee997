package com.torrorio.httpcanary.ui.content;

import android.app.Activity;

import com.torrorio.httpcanary.ui.action.item.ListedAction;
import com.torrorio.httpcanary.ui.menu.ItemListDialog;

import java.util.List;

/**
 * List dialog over a ready-made list of actions, one full-width row each.
 */
final class ActionsDialog {
    private final ItemListDialog menu;

    ActionsDialog(Activity activity, List<ListedAction> actions) {
        this.menu = new ItemListDialog(activity) {
            @Override
            public List<ListedAction> buildItems(Activity activity) {
                return actions;
            }
        };
    }

    void show() {
        menu.show();
    }
}
