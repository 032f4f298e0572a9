package com.mivivia.android.util;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture listener for a TouchListView. While an item is being dragged, every fling is consumed so
 * that the list itself does not react to it.
 */
final class FlingListener extends GestureDetector.SimpleOnGestureListener
{
    final TouchListView view;

    FlingListener(TouchListView view) {
        this.view = view;
    }

    @Override
    public final boolean onFling(MotionEvent event1, MotionEvent event2,
                                 float vX, float vY)
    {
        if (view.dragView != null) {
            if (vX > 1000.0f) {
                Rect r = view.hitRect;
                view.dragView.getDrawingRect(r);
                // hitRect is reused as scratch space and overwritten here. The threshold is two
                // thirds of the dragged view's width in integer math: a right edge of 300 gives
                // 200.
                if (event2.getX() > r.right * 2 / 3) {
                    // fast fling to the right, released in the right third of the dragged item
                    view.removeFloatingView();
                    view.removeListener.removeItem(view.startPosition);
                    view.relayoutItems(true);
                }
            }
            // flinging while dragging should have no effect
            return true;
        }
        return false;
    }
}
