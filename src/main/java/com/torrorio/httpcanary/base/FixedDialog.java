/*
 * Dialog showing layout0077 that ignores back and outside touches, so only calling code can close
 * it.
 */
package com.torrorio.httpcanary.base;

import android.content.Context;
import android.os.Bundle;

import com.torrorio.httpcanary.base.BaseDialog;
import com.httpcanary.pro.R;

public final class FixedDialog extends BaseDialog {

    public FixedDialog(Context context) {
        super(context);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout0077);
        // Both are applied in onCreate, so they take effect once the dialog is created.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
