/*
 * Popup window that inflates layout00e0, lets the subclass fill it through initContentView, then
 * measures it once. getWidth and getHeight return that measured size rather than the WRAP_CONTENT
 * values set on the window.
 */
package com.torrorio.httpcanary.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.torrorio.common.util.ToastUtils;
import com.httpcanary.pro.R;

public abstract class SizedPopupWindow extends PopupWindow {

    private final int width;
    private final int height;

    protected SizedPopupWindow(Context context) {
        super(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.layout00e0, null);
        setContentView(contentView);
        // This runs inside the constructor, before a subclass's own field initializers, so
        // implementations must not rely on subclass fields.
        initContentView(contentView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent background lets the popup show only its own content.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Measuring after initContentView makes the size include what the subclass added; index 0
        // is the width and index 1 is the height.
        int[] size = ToastUtils.measureView(contentView);
        this.width = size[0];
        this.height = size[1];
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    protected abstract void initContentView(View content);
}
