package com.torrorio.httpcanary.ui.action.item;

import android.app.Activity;
import android.view.View;

import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.utils.ClipboardUtils;
import com.httpcanary.pro.R;

/**
 * Copies the stored path to the clipboard when clicked.
 */
public final class ExistenceCheckAction extends BaseActionItem {

    private final String path;

    public ExistenceCheckAction(Activity activity, int textId, String path) {
        super(activity, textId);
        this.path = path;
    }

    @Override
    public final void onClick(View v) {
        super.onClick(v);
        int toastTextId;
        // The toast reflects the copy result: one message on success, another on failure.
        if (ClipboardUtils.copyToClipboard(path)) {
            toastTextId = R.string.str00c2;
        } else {
            toastTextId = R.string.str00c1;
        }
        View rootView = getRootView();
        ToastUtils.showToast(rootView, toastTextId);
    }

}
