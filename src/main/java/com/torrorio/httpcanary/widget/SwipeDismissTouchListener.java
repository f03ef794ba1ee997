/*
 * Lets the user drag a row of a SwipeableList sideways and either dismiss it or let it spring
 * back. ACTION_DOWN finds the child under the finger, records the start point and adapter
 * position, and starts a VelocityTracker. ACTION_MOVE decides whether the gesture is a horizontal
 * swipe; once it is, it stops list scrolling, sends the list a cancel event, and moves and fades
 * the row. ACTION_UP dismisses on a long enough drag or a fast enough same-direction fling,
 * animates the row off and calls onDismiss at the end. Fields carry state between events, and a
 * non-null tracker marks a gesture in progress.
 */
package com.torrorio.httpcanary.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

public final class SwipeDismissTouchListener<SomeCollectionView extends SwipeableList> implements View.OnTouchListener {

    private final SomeCollectionView listView;
    private final long animationDuration;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final OnDismissListener listener;
    /**
     * Checked on DOWN and MOVE only, so turning it off mid-gesture freezes the row, while UP and
     * CANCEL still finish the gesture.
     */
    public boolean enabled;

    private View touchedView;
    /**
     * Starts at 1 rather than 0 so the alpha division in MOVE never divides by zero; while below 2
     * it is re-read from the list on every event.
     */
    private int itemWidth = 1;

    public interface OnDismissListener {
        void onDismiss(int position);
    }

    public SwipeDismissTouchListener(SomeCollectionView listView, OnDismissListener listener) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        touchSlop = vc.getScaledTouchSlop();
        // The fling threshold is sixteen times the system minimum, so a short drag dismisses only
        // on a fast flick.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationDuration = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.listener = listener;
        enabled = true;
    }

    private float downX, downY;
    private boolean swiping;
    /**
     * Non-null only between a DOWN that hit a row and the matching UP or CANCEL; MOVE, UP and
     * CANCEL use it to tell whether a gesture is active.
     */
    private VelocityTracker velocityTracker;
    /**
     * Reset to INVALID_POSITION after each gesture; UP dismisses only while it holds a valid
     * position.
     */
    private int downPosition;
    /**
     * Plus or minus touchSlop, with the sign of the drag at the moment the swipe began.
     */
    private int swipeOffset;


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (itemWidth < 2) {
            itemWidth = listView.getWidth();
        }

        // Only a swiping MOVE returns true, so the list still gets DOWN, UP and early MOVEs and
        // can scroll or click until a swipe starts.
        boolean consume = false;

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (!enabled) {
                    consume = false;
                } else {
                    Rect frame = new Rect();
                    int childCount = listView.getChildCount();
                    int[] listViewCoordinates = new int[2];
                    listView.getLocationOnScreen(listViewCoordinates);
                    // Turns raw screen coordinates into the list's frame, because getHitRect
                    // reports each child's bounds relative to the list.
                    int x = (int) motionEvent.getRawX() - listViewCoordinates[0];
                    int y = (int) motionEvent.getRawY() - listViewCoordinates[1];
                    // The first child whose bounds contain the point is taken.
                    for (int i = 0; i < childCount; i++) {
                        View child = listView.getChildAt(i);
                        child.getHitRect(frame);
                        if (frame.contains(x, y)) {
                            touchedView = child;
                            break;
                        }
                    }
                    if (touchedView != null) {
                        downX = motionEvent.getRawX();
                        downY = motionEvent.getRawY();
                        downPosition = listView.getPositionForView(touchedView);

                        if (enabled) {
                            velocityTracker = VelocityTracker.obtain();
                            velocityTracker.addMovement(motionEvent);
                            consume = false;
                        } else {
                            touchedView = null;
                        }
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }

                float deltaX = motionEvent.getRawX() - downX;
                velocityTracker.addMovement(motionEvent);
                // 1000 gives pixels per second, the unit of the ViewConfiguration fling limits.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // A drag past half the width dismisses: with itemWidth 1000, deltaX 600 dismisses
                // right. Otherwise a fling of deltaX -200 with vx -3000 and vy 500 dismisses left,
                // provided 3000 lies within the limits.
                if (Math.abs(deltaX) > itemWidth / 2 && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && swiping) {
                    // dismiss only if flinging in the same direction as dragging
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    // The direction follows the velocity's sign, which the line above has already
                    // made equal to the drag's.
                    dismissRight = velocityTracker.getXVelocity() > 0;
                }
                if (dismiss && downPosition != AdapterView.INVALID_POSITION) {
                    // dismiss
                    final View downView = touchedView; // downView gets null'd before animation ends
                    // Copied because the reset below sets the field to INVALID_POSITION before
                    // onAnimationEnd runs.
                    final int downPosition = this.downPosition;
                    downView.animate()
                            .translationX(dismissRight ? itemWidth : -itemWidth)
                            .alpha(0)
                            .setDuration(animationDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Translation and alpha are restored before the callback, so
                                    // the row view looks normal if the list reuses it.
                                    downView.setTranslationX(0);
                                    downView.setAlpha(1);
                                    if (listener != null) {
                                        listener.onDismiss(downPosition);
                                    }
                                }
                            });
                } else {
                    // cancel
                    touchedView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(animationDuration)
                            .setListener(null);
                }
                // reset
                velocityTracker.recycle();
                // Clears all gesture state so that the next event is treated as outside a gesture
                // until a new DOWN hits a row.
                velocityTracker = null;
                downX = 0;
                downY = 0;
                touchedView = null;
                downPosition = AdapterView.INVALID_POSITION;
                swiping = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null || !enabled) {
                    break;
                }

                velocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - downX;
                float deltaY = motionEvent.getRawY() - downY;
                // Horizontal enough once |dx| passes the slop and |dy| stays below half of |dx|:
                // with slop 16, dx 30 and dy 10 start a swipe, while dx 30 and dy 20 do not.
                if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    swipeOffset = (deltaX > 0) ? touchSlop : -touchSlop;
                    listView.disableListScrolling();
                    // cancel the list's own touch handling; swiping gesture has started
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    // Builds ACTION_CANCEL with the current pointer index shifted into its bits,
                    // so the list drops its own handling of this gesture.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (motionEvent.getActionIndex()
                                    << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    listView.dispatchTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (swiping) {
                    // Subtracting the offset starts the row at 0 when the swipe begins, instead of
                    // jumping by the slop distance.
                    touchedView.setTranslationX(deltaX - swipeOffset);
                    // Fades linearly and is fully clear at half the width: with itemWidth 1000 and
                    // deltaX 250, alpha is 1 - 0.5 = 0.5.
                    touchedView.setAlpha(Math.max(0f, Math.min(1f,
                            1f - 2f * Math.abs(deltaX) / itemWidth)));
                    consume = true;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }

                // Only a row that has moved needs to spring back.
                if (touchedView != null && swiping) {
                    // cancel
                    touchedView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(animationDuration)
                            .setListener(null);
                }
                velocityTracker.recycle();
                velocityTracker = null;
                downX = 0;
                downY = 0;
                touchedView = null;
                downPosition = AdapterView.INVALID_POSITION;
                swiping = false;
                break;
            }
        }

        return consume;
    }
}
