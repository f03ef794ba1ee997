package com.torrorio.httpcanary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView whose rows SwipeDismissTouchListener can swipe away; while a row is swiped the list
 * stops scrolling.
 */
public class SwipeableList extends ListView {

    public SwipeableList(Context context) {
        super(context);
    }

    public SwipeableList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeableList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Keeps the list (and its parents) from taking the current touch gesture as a scroll. */
    public void disableListScrolling() {
        requestDisallowInterceptTouchEvent(true);
    }
}
