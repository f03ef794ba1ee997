/*
 * Dialog showing layout0078 that the user can dismiss with back or a touch outside, because the
 * true flag is applied to both settings in onCreate.
 */
package com.torrorio.httpcanary.base;

import android.content.Context;
import android.os.Bundle;

import com.torrorio.httpcanary.base.BaseDialog;
import com.httpcanary.pro.R;

public final class CancelableDialog extends BaseDialog {

    /**
     * Read only in onCreate, so the value in place when the dialog is created is the one that
     * counts.
     */
    private boolean cancelable = true;

    public CancelableDialog(Context context) {
        super(context);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout0078);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
    }
}
