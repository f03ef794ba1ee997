package com.torrorio.httpcanary.base;

import android.app.Dialog;
import android.content.Context;

/**
 * Common base of the app's plain dialogs; subclasses set their layout in onCreate.
 */
public abstract class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
    }
}
