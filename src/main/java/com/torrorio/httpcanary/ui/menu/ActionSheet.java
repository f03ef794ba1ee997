/*
 * Shows a bottom dialog with four views from the action_sheet layout, wired to select-all, copy,
 * save and share. Each click dismisses the sheet and then calls an abstract hook that a subclass
 * implements. Save asks PermissionHelper for storage permission first, so saveToFile runs only
 * after it is granted. The layout and the binding are final, so subclasses supply only the four
 * hooks.
 */
package com.torrorio.httpcanary.ui.menu;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.torrorio.httpcanary.base.BaseBottomDialog;
import com.torrorio.httpcanary.base.PermissionHelper;
import com.torrorio.httpcanary.base.ToastUtils;
import com.httpcanary.pro.R;

abstract class ActionSheet extends BaseBottomDialog {
    /**
     * Kept for the permission request and for finding the content view that hosts the denial
     * toast.
     */
    private final FragmentActivity activity;

    ActionSheet(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.action_sheet;
    }

    @Override
    protected final void bindView(View contentView) {
        contentView.findViewById(R.id.id0251).setOnClickListener(this::onSelectAllClick);
        contentView.findViewById(R.id.id0250).setOnClickListener(this::onCopyClick);
        contentView.findViewById(R.id.id0252).setOnClickListener(this::onSaveClick);
        contentView.findViewById(R.id.id0253).setOnClickListener(this::onShareClick);
    }

    private void onSelectAllClick(View v) {
        // Dismissing first means the sheet is closed whichever way the hook ends, including an
        // early return.
        dismiss();
        selectAll();
    }

    private void onCopyClick(View v) {
        dismiss();
        copySelection();
    }

    private void onSaveClick(View v) {
        dismiss();
        // saveToFile is reached only through onGranted; a denial writes nothing.
        PermissionHelper.requestStoragePermission(activity, new PermissionHelper.Callback() {
            @Override
            public void onDenied() {
                // Anchored on the activity's content view instead of the sheet, which was
                // dismissed at the start of the click.
                ToastUtils.showShort(activity.findViewById(android.R.id.content), R.string.str00bd);
            }

            @Override
            public void onGranted() {
                saveToFile();
            }
        });
    }

    private void onShareClick(View v) {
        dismiss();
        shareFile();
    }

    protected abstract void selectAll();

    protected abstract void copySelection();

    protected abstract void saveToFile();

    protected abstract void shareFile();
}
