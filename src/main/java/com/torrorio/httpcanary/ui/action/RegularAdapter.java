/*
 * Shows Regular rules as rows. The title says which of two modes the regex flag selects and adds
 * the rule's name when there is one. Below it, the match and replacement texts each follow a label
 * and are tinted with a secondary text color.
 */
package com.torrorio.httpcanary.ui.action;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torrorio.common.util.BaseItemAdapter;
import com.torrorio.common.util.SpannableBuilder;
import com.torrorio.httpcanary.db.Regular;
import com.httpcanary.pro.R;

class RegularAdapter extends BaseItemAdapter {
    RegularAdapter(Context context) {
        super(context);
    }

    @Override
    protected final int getLayoutId(int position) { return R.layout.layout00a1; }

    @Override
    protected final void bindView(View view, Object item, int pos) {
        // Items come untyped from the base adapter and must be Regular, or this cast fails.
        Regular regular = (Regular) item;

        TextView titleView = findView(view, R.id.id020b);
        String regexText = context.getString(regular.regex ? R.string.str02fb : R.string.str02f4);
        // With a name, str02f7 is formatted with the mode text and the name; with an empty or null
        // name, only the mode text is shown.
        titleView.setText(!TextUtils.isEmpty(regular.name) ? context.getString(R.string.str02f7, regexText, regular.name) : regexText);

        TextView matchView = findView(view, R.id.id0209);
        SpannableBuilder matchBuilder = new SpannableBuilder(context.getString(R.string.str0303));
        // Only the value is coloured: it is built as its own span and appended after the plain
        // label.
        matchBuilder.append(new SpannableBuilder(regular.match).
                setTextColor(context.getResources().getColor(R.color.小字体颜色)).spannable);
        matchView.setText(matchBuilder.spannable);

        TextView replacementView = findView(view, R.id.id0211);
        SpannableBuilder replacementBuilder = new SpannableBuilder(context.getString(R.string.str0305));
        replacementBuilder.append(new SpannableBuilder(regular.replacement).
                setTextColor(context.getResources().getColor(R.color.小字体颜色)).spannable);
        replacementView.setText(replacementBuilder.spannable);
    }

}
