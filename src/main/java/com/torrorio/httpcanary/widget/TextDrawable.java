package com.torrorio.httpcanary.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;

/**
 * Text drawn on a rounded badge in the theme's accent colour, with padding around the text.
 */
public class TextDrawable extends TextDrawableBase {

    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF badgeRect = new RectF();
    private final int padding;
    private final float radius;

    public TextDrawable(Context context) {
        super(context.getResources());
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)) {
            badgePaint.setColor(value.data);
        } else {
            badgePaint.setColor(0xFF607D8B);
        }
        float density = resources.getDisplayMetrics().density;
        padding = (int) (4 * density);
        radius = 3 * density;
    }

    @Override
    public int getIntrinsicWidth() {
        return super.getIntrinsicWidth() + 2 * padding;
    }

    @Override
    public int getIntrinsicHeight() {
        return super.getIntrinsicHeight() + 2 * padding;
    }

    @Override
    public void draw(Canvas canvas) {
        badgeRect.set(getBounds());
        canvas.drawRoundRect(badgeRect, radius, radius, badgePaint);
        super.draw(canvas);
    }
}
