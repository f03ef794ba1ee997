package com.torrorio.httpcanary.widget;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Drawable that draws one line of text, centred in its bounds. Set text, then call build; the
 * text colour, size and typeface may be changed afterwards and re-measure the text.
 */
public class TextDrawableBase extends Drawable {

    public String text = "";
    public final Resources resources;

    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColorStateList textColor = ColorStateList.valueOf(0xFF000000);
    private int textWidth;
    private int textHeight;

    public TextDrawableBase(Resources resources) {
        this.resources = resources;
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(textColor.getDefaultColor());
    }

    /**
     * Measures the current text; the intrinsic size follows it.
     */
    public void build() {
        String value = text == null ? "" : text;
        textWidth = (int) Math.ceil(textPaint.measureText(value));
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        textHeight = (int) Math.ceil(metrics.descent - metrics.ascent);
        invalidateSelf();
    }

    public void setTextColor(ColorStateList color) {
        textColor = color;
        textPaint.setColor(color.getColorForState(getState(), color.getDefaultColor()));
        invalidateSelf();
    }

    public void setTextSize(float size) {
        textPaint.setTextSize(size);
        build();
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        build();
    }

    @Override
    public boolean isStateful() {
        return textColor.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        int color = textColor.getColorForState(state, textColor.getDefaultColor());
        if (color == textPaint.getColor()) {
            return false;
        }
        textPaint.setColor(color);
        return true;
    }

    @Override
    public int getIntrinsicWidth() {
        return textWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return textHeight;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        String value = text == null ? "" : text;
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float x = bounds.exactCenterX() - textPaint.measureText(value) / 2;
        float y = bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2;
        canvas.drawText(value, x, y, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
