package com.torrorio.httpcanary.widget;

import android.view.MotionEvent;
import android.view.View;

/**
 * Shows an enlarged patch of a view around a point, and hides it again.
 */
public interface Magnifier {

    /**
     * Shows the patch around (x, y), in the target view's coordinates.
     */
    void show(float x, float y);

    void dismiss();

    /**
     * Shows the patch under a touch on another view, with the touch moved into the target's coordinates.
     */
    default void showAt(View touched, View target, MotionEvent event) {
        int[] self = new int[2];
        int[] other = new int[2];
        touched.getLocationOnScreen(self);
        target.getLocationOnScreen(other);
        show(event.getX() + self[0] - other[0], event.getY() + self[1] - other[1]);
    }
}
