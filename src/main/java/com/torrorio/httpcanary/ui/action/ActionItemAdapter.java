/*
 * Lists ActionItem entries, each row showing a heading from the subclass's getTitle plus the
 * item's title and summary. Tapping a row hands the item and its position to the subclass's
 * editItem. Tapping the row's menu image opens a list dialog: the first choice removes the row,
 * and any other choice calls editItem. The list is refreshed after either choice.
 */
package com.torrorio.httpcanary.ui.action;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrorio.common.util.BaseItemAdapter;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.httpcanary.pro.R;

import java.util.List;

abstract class ActionItemAdapter extends BaseItemAdapter<ActionItem> {
    /**
     * Kept so the choice dialog can be built on the activity; the base adapter gets the same
     * object as its context.
     */
    private Activity activity;

    ActionItemAdapter(Activity a, List<ActionItem> items) {
        super(a, items);
        this.activity = a;
    }

    protected abstract String getTitle();

    @Override
    protected final int getLayoutId(int position) { return R.layout.layout0087; }

    @Override
    protected final void bindView(View view, ActionItem o, int pos) {
        final ActionItem item = o;

        ImageView menuView = findView(view, R.id.id005c);
        // The listener captures item and pos at bind time, so the dialog acts on the position the
        // row had when it was last bound.
        menuView.setOnClickListener(v -> showChoiceDialog(item, pos, v));

        ((TextView) findView(view, R.id.id005b)).setText(getTitle());
        ((TextView) findView(view, R.id.id005a)).setText(item.title);
        ((TextView) findView(view, R.id.id005d)).setText(item.summary);

        view.setOnClickListener(v -> onEditClick(item, pos, v));
    }

    private void onChoiceMade(int pos, ActionItem item, DialogInterface di, int which) {
        di.dismiss();
        // The index follows the order of entries in the array resource, so entry 0 must stay the
        // remove action.
        if (which == 0) {
            removeAt(pos);
        } else {
            editItem(item, pos);
        }
        // Runs after both branches, including after editItem, whatever the subclass does there.
        notifyDataSetChanged();
    }

    protected abstract void editItem(ActionItem item, int pos);

    private void showChoiceDialog(ActionItem item, int pos, View v) {
        ListeningDialogBuilder builder = new ListeningDialogBuilder(activity);
        // Without a non-empty title the dialog shows only the choices.
        if (!TextUtils.isEmpty(item.title)) { builder.setTitle(item.title); }
        builder.setItems(R.array.array0001, (di, which) -> onChoiceMade(pos, item, di, which));
        builder.show();
    }

    private void onEditClick(ActionItem item, int pos, View v) { editItem(item, pos); }
}
