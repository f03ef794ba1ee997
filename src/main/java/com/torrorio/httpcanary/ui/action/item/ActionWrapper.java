package com.torrorio.httpcanary.ui.action.item;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.torrorio.httpcanary.base.PermissionHelper;
import com.torrorio.httpcanary.base.ToastUtils;
import com.httpcanary.pro.R;

/**
 * Shows a file-writing action under its own label and runs it only once storage permission is
 * granted.
 */
public final class ActionWrapper extends ListedAction {

    private final FragmentActivity activity;
    private final ListedAction action;

    public ActionWrapper(FragmentActivity activity, ListedAction action) {
        super(action.getView());
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        PermissionHelper.requestStoragePermission(activity, new PermissionHelper.Callback() {
            @Override
            public void onDenied() {
                ToastUtils.showToast(activity.findViewById(android.R.id.content), R.string.str00bd);
            }

            @Override
            public void onGranted() {
                action.onClick(v);
            }
        });
    }
}
