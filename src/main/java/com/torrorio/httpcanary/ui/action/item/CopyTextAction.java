/*
 * On click, copies its fixed text to the clipboard and shows a toast whose message depends on
 * whether the copy reported success.
 */
package com.torrorio.httpcanary.ui.action.item;

import android.app.Activity;
import android.view.View;

import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.utils.ClipboardUtils;
import com.httpcanary.pro.R;

/**
 * Copies the stored text to the clipboard when clicked.
 */
public final class CopyTextAction extends BaseActionItem {

    private final String text;

    public CopyTextAction(Activity activity, int textId, String text) {
        super(activity, textId);
        this.text = text;
    }

    @Override
    public final void onClick(View v) {
        // The superclass click handling runs before the copy.
        super.onClick(v);
        int toastTextId;
        // The boolean returned by copyToClipboard picks between the two string resources, so a
        // failed copy gets its own message.
        if (ClipboardUtils.copyToClipboard(text)) {
            toastTextId = R.string.str00c2;
        } else {
            toastTextId = R.string.str00c1;
        }
        ToastUtils.showToast(getRootView(), toastTextId);
    }

}
