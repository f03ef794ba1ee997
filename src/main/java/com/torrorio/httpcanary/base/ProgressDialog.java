/*
 * Non-cancelable dialog showing layout0079, with the flag held in a field that is false and
 * applied to both back and outside-touch cancelling.
 */
package com.torrorio.httpcanary.base;

import android.content.Context;
import android.os.Bundle;

import com.torrorio.httpcanary.base.BaseDialog;
import com.httpcanary.pro.R;

public final class ProgressDialog extends BaseDialog {

    /**
     * Nothing here changes it, so the dialog is never cancelable by the user.
     */
    private boolean cancelable = false;

    public ProgressDialog(Context context) {
        super(context);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout0079);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
    }
}
