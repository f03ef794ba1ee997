package com.torrorio.httpcanary.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Bottom sheet that inflates its layout and hands the content view to bindView.
 */
public abstract class BaseBottomDialog extends BottomSheetDialog {

    public BaseBottomDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = LayoutInflater.from(getContext()).inflate(getLayoutResId(), null);
        setContentView(contentView);
        bindView(contentView);
    }

    /**
     * The sheet's layout; subclasses whose layout the resources hold return it.
     */
    protected int getLayoutResId() {
        return 0;
    }

    protected abstract void bindView(View contentView);
}
