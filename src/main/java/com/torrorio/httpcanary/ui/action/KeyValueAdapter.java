/*
 * Lists RewriteKeyValue entries, each row showing an icon for the entry's type, a heading from the
 * subclass, the key and the value. Tapping a row calls the subclass's editValue. Tapping the menu
 * image opens a single-choice dialog of types with the current type checked. Picking a different
 * type stores it on the entry and refreshes the list, calling editValue first when the pick is
 * TYPE_CUSTOM.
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

abstract class KeyValueAdapter extends BaseItemAdapter {
    private Activity activity;

    KeyValueAdapter(Activity a, List<RewriteKeyValue> keyValues) {
        super(a, keyValues);
        this.activity = a;
    }

    protected abstract String getTitle();

    @Override
    protected final int getLayoutId(int position) { return R.layout.layout00a2; }

    @Override
    protected final void bindView(View view, Object o, int pos) {
        // Items must be RewriteKeyValue; any other object in the list fails this cast when its row
        // is bound.
        final RewriteKeyValue keyValue = (RewriteKeyValue) o;

        ImageView typeView = findView(view, R.id.id0222);
        // TYPE_FOLLOW and TYPE_DISABLE get their own icons; every other type, including
        // TYPE_CUSTOM, shares the third.
        typeView.setImageResource(keyValue.type == RewriteKeyValue.TYPE_FOLLOW ? R.drawable.draw019f :
                keyValue.type == RewriteKeyValue.TYPE_DISABLE ? R.drawable.draw019e : R.drawable.draw019d);

        ImageView menuView = findView(view, R.id.id0221);
        menuView.setOnClickListener(v -> showTypeDialog(keyValue, pos, v));

        ((TextView) findView(view, R.id.id0220)).setText(getTitle());
        ((TextView) findView(view, R.id.id021f)).setText(keyValue.key);
        ((TextView) findView(view, R.id.id0223)).setText(keyValue.value);

        view.setOnClickListener(v -> onEditClick(keyValue, pos, v));
    }

    private void onTypeChosen(RewriteKeyValue keyValue, int pos, DialogInterface di, int type) {
        di.dismiss();
        // Re-picking the current type only closes the dialog: no edit and no refresh.
        if (keyValue.type == type) { return; }
        // editValue runs before the type is assigned, so during that call the entry still holds
        // its old type.
        if (type == RewriteKeyValue.TYPE_CUSTOM) { editValue(keyValue, pos); }
        keyValue.type = type;
        notifyDataSetChanged();
    }

    protected abstract void editValue(RewriteKeyValue keyValue, int pos);

    private void showTypeDialog(RewriteKeyValue keyValue, int pos, View v) {
        ListeningDialogBuilder builder = new ListeningDialogBuilder(activity);
        if (!TextUtils.isEmpty(keyValue.key)) { builder.setTitle(keyValue.key); }
        // The current type is used as the checked index and the picked index becomes the new type,
        // so the type constants must match positions in the array resource.
        builder.setSingleChoiceItems(R.array.array0004, keyValue.type,
                (di, type) -> onTypeChosen(keyValue, pos, di, type));
        builder.show();
    }

    private void onEditClick(RewriteKeyValue keyValue, int pos, View v) { editValue(keyValue, pos); }
}
