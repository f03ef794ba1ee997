/*
 * Paints a drawable once for each value in markedPositions, shifted right by leftOffset plus that
 * value times itemStep. Because this happens in onDraw, before the children are drawn, the
 * children paint over it. Both fields are package-private and are filled in from outside this
 * class.
 */
package com.torrorio.httpcanary.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.httpcanary.pro.R;

import java.util.Set;

public class JsonLinearLayout extends LinearLayout {

    private final int leftOffset;
    private final Drawable tileDrawable;
    Set<Integer> markedPositions;
    int itemStep;

    public JsonLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        tileDrawable = context.getResources().getDrawable(R.drawable.draw014e);
        leftOffset = context.getResources().getDimensionPixelOffset(R.dimen.dimen009e);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (markedPositions != null && !markedPositions.isEmpty()) {
            for (int position : markedPositions) {
                canvas.save();
                // For example, a leftOffset of 10 px, itemStep of 24 and position 2 give x = 58.
                // The save and restore calls keep each shift from adding onto the next.
                canvas.translate(leftOffset + position * itemStep, 0);
                tileDrawable.setBounds(0, 0, getWidth(), getHeight());
                tileDrawable.draw(canvas);
                canvas.restore();
            }
        }
    }
}
