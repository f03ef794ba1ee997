package com.torrorio.httpcanary.widget;

/**
 * Shows an enlarged patch of a view around a point, and hides it again.
 */
public interface Magnifier {

    /**
     * Shows the patch around (x, y), in the target view's coordinates.
     */
    void show(float x, float y);

    void dismiss();
}
