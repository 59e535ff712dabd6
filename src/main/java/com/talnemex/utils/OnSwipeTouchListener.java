/*
 * Feeds every touch event to a GestureDetectorCompat whose inner listener turns taps into clicks
 * and horizontal flings into swipe callbacks. onTouch records the view before forwarding, so a
 * click reports the view that was touched even when one listener serves several views.
 */
package com.talnemex.utils;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports horizontal swipes to onSwipeLeft/onSwipeRight and passes single
 * taps to the click listener with the touched view.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    /**
     * Both thresholds use the detector's units: pixels for distance, pixels per second for
     * velocity.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetectorCompat mDetector;
    private final View.OnClickListener mClickListener;
    private View mView;

    public OnSwipeTouchListener(final Context context, final View.OnClickListener clickListener) {
        mClickListener = clickListener;
        mDetector = new GestureDetectorCompat(context, new GestureListener());
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        mView = view;
        // The down event is always consumed, which keeps the rest of the gesture coming to this
        // listener.
        return mDetector.onTouchEvent(event);
    }

    /**
     * Empty hooks: a subclass overrides these to react to swipes.
     */
    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(final MotionEvent e) {
            // The detector reports flings and taps only after a consumed down event.
            return true;
        }

        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            if (mClickListener != null) {
                mClickListener.onClick(mView);
                return true;
            }
            // Without a click listener the tap is left unconsumed.
            return false;
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            if (e1 == null || e2 == null) {
                // With either end missing no distance can be measured, so nothing is reported.
                return false;
            }
            final float diffX = e2.getX() - e1.getX();
            final float diffY = e2.getY() - e1.getY();
            // Only mostly horizontal moves count, and both distance and speed must exceed 100.
            if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SWIPE_THRESHOLD
                    && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                // Example: from x 50 to x 250 with y changing by 30 and velocityX 800, diffX is
                // 200, so this is a right swipe.
                if (diffX > 0) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
                return true;
            }
            return false;
        }
    }
}
