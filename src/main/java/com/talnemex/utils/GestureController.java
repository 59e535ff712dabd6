/*
 * Touch listener that decides, for each gesture, which handler receives the rest of a drag.
 * ACTION_DOWN records the start point and clears the handler. Moves are ignored until the finger
 * is at least the precision distance from that point; the subclass then picks a
 * GestureTouchHandler from the absolute dx/dy ratio. Once chosen, that handler receives every
 * further move and the final up, and an up with no handler goes to onUnhandledEvent instead.
 * Handlers turn positions into progress scaled per axis and report changes as deltas.
 */
package com.talnemex.utils;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.talnemex.baselib.R;

public abstract class GestureController implements View.OnTouchListener {
    public final static String TAG = GestureController.class.getName();

    protected float mTouchX;
    protected float mTouchY;

    private float mTouchPrecision;

    private GestureTouchHandler mCurrentTouchHandler;

    public GestureController(final Activity activity) {
        final float pr = activity.getResources().getDimensionPixelSize(R.dimen.player_touch_precision);
        // Stored squared so it can be compared with a squared distance without a square
        // root.
        mTouchPrecision = pr * pr;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        LogTv.d(TAG, "on touch. event-" + event);
        final int action = Util.getActionMasked(event);
        // Other actions, such as ACTION_CANCEL, are ignored, so a chosen handler stays in place
        // until the next down or up.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mCurrentTouchHandler = null;
                touchStart(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (mCurrentTouchHandler != null) {
                    mCurrentTouchHandler.onTouch(v, event);
                } else {
                    onUnhandledEvent(event);
                }
                mCurrentTouchHandler = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mCurrentTouchHandler != null) {
                    mCurrentTouchHandler.onTouch(v, event);
                } else {
                    touchMove(event.getX(), event.getY());
                }
                break;
        }
        // Returning true for every event keeps the view delivering the rest of the gesture to this
        // listener.
        return true;
    }

    protected abstract void onUnhandledEvent(MotionEvent event);

    private void touchStart(final float x, final float y) {
        mTouchX = x;
        mTouchY = y;
    }

    /**
     * The distance is measured from the down point, because mTouchX and mTouchY are not updated on
     * moves. Moves keep being tested until a handler is returned.
     */
    private void touchMove(final float x, final float y) {
        final float dx = mTouchX - x;
        final float dy = mTouchY - y;
        // The threshold is on the squared distance dx*dx + dy*dy. Example: with precision 10
        // (stored 100), a purely horizontal move with dx=10, dy=0 gives 100 and triggers.
        float dR = dx * dx + dy * dy;
        if (dR < 0) {
            dR = -dR;
        }
        if (dR >= mTouchPrecision) {
            // |dx/dy| grows for horizontal moves and tends to 0 for vertical ones; a purely
            // horizontal move (dy=0) gives infinity.
            float angleTan = dx / dy;
            if (angleTan < 0) {
                angleTan = -angleTan;
            }
            LogTv.d(TAG, String.format("points x/y - %f/%f||%f/%f", mTouchX, mTouchY, x, y));
            LogTv.d(TAG, String.format("angle - %f", angleTan));
            // Example: dx=10, dy=10 gives 1, and dx=2, dy=20 gives 0.1, a mostly vertical move. A
            // null result leaves no handler, so the next move tries again.
            final GestureTouchHandler touchHandler = getTouchHandler(angleTan);
            if (touchHandler != null) {
                mCurrentTouchHandler = touchHandler;
            }
        }
    }

    protected abstract GestureTouchHandler getTouchHandler(final float angle);


    protected abstract class GestureTouchHandler implements View.OnTouchListener {
        private final float mScaleX;
        private final float mScaleY;

        private float mStartPointX;
        private float mStartPointY;
        private float mPrevProgresX;
        private float mPrevProgresY;

        public GestureTouchHandler(final float scaleX, final float scaleY) {
            mScaleX = scaleX;
            mScaleY = scaleY;
        }

        /**
         * Sets the origin for progress and clears the last reported progress; returns this so the
         * call can be chained.
         */
        public GestureTouchHandler start(final float x, final float y) {
            mStartPointX = x;
            mStartPointY = y;
            mPrevProgresX = 0;
            mPrevProgresY = 0;
            return this;
        }

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            boolean result = false;
            final int action = Util.getActionMasked(event);
            switch (action) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                    move(event.getX(), event.getY());
                    result = true;
                    break;
            }
            return result;
        }

        /**
         * Progress is the offset from the start point divided by the axis scale; 0/0 gives NaN,
         * which is treated as 0.
         */
        private void move(final float x, final float y) {
            float progressX = (x - mStartPointX) / mScaleX;
            float progressY = (y - mStartPointY) / mScaleY;
            if (Float.isNaN(progressX)) {
                progressX =  0;
            }
            if (Float.isNaN(progressY)) {
                progressY = 0;
            }
            if (mPrevProgresX != progressX || mPrevProgresY != progressY) {
                 // Each delta is the previous progress minus the current one, so it is negative
                 // when the finger moves right or down. Example: start x 100, scale 50 and x 150
                 // give progress 1 and deltaX -1. The previous progress only advances when
                 // handleChanges returns true, so a declined change is folded into the next delta.
                 if (handleChanges(mPrevProgresX - progressX, mPrevProgresY - progressY)) {
                    mPrevProgresX = progressX;
                    mPrevProgresY = progressY;
                 }
            }
        }

        /**
         * Returns whether the delta was applied.
         */
        protected abstract boolean handleChanges(float deltaX, float deltaY);
    }
}
