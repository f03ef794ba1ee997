package com.torrorio.httpcanary.ui.action.item;

import android.app.Dialog;
import android.view.View;

/**
 * One entry of an action dialog: a view that runs the action when tapped. The dialog the entry is
 * placed in is bound before its view is added, and a tap closes it.
 */
public class ListedAction implements View.OnClickListener {

    private final View view;
    private Dialog dialog;

    protected ListedAction(View view) {
        this.view = view;
        view.setOnClickListener(this);
    }

    public final View getView() {
        return view;
    }

    public final void bindDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Subclasses call super.onClick first, so the dialog is gone before their action runs.
     */
    @Override
    public void onClick(View v) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
