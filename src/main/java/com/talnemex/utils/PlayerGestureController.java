/*
 * Turns touch gestures on the player screen into brightness, volume or channel-list actions. When
 * a gesture's angle is first judged, getTouchHandler builds a GestureTouchHandler for that gesture
 * and starts it at the inherited touch point. The handler then reports deltas to handleChanges,
 * which forwards them to the abstract hooks a subclass implements. The screen size is read once,
 * at construction, and passed to every handler.
 */
package com.talnemex.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Player touch gestures: a vertical swipe on the left half of the screen changes the brightness,
 * one on the right half changes the volume, and a horizontal swipe shows the channels.
 */
public abstract class PlayerGestureController extends GestureController {

    /**
     * |dx/dy| at or below this is a vertical swipe, at or above HORIZONTAL_ANGLE a horizontal one;
     * moves in between are tested again on the next move.
     */
    private static final float VERTICAL_ANGLE = 0.5f;
    private static final float HORIZONTAL_ANGLE = 2.0f;

    /**
     * Final fields fixed at construction, so later size changes are not reflected.
     */
    private final float mScreenWidth;
    private final float mScreenHeight;

    public PlayerGestureController(final Activity activity) {
        super(activity);
        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;
    }

    /**
     * Shows the channel list.
     */
    protected abstract void onShowChannels();

    /**
     * @param diff change as a share of the full volume range; positive is louder
     * @return true if the change was applied; otherwise it is added to the next one
     */
    protected abstract boolean onSetVolume(float diff);

    /**
     * @param diff change as a share of the full brightness range; positive is brighter
     * @return true if the change was applied; otherwise it is added to the next one
     */
    protected abstract boolean onSetBrightness(float diff);

    @Override
    protected GestureTouchHandler getTouchHandler(final float angle) {
        // Stays null when the angle falls between the two thresholds, for example 1.0, and no
        // handler is started.
        GestureTouchHandler handler = null;
        // Example: angle 0.3 with the touch at x 300 on a 1080-pixel-wide screen selects the
        // brightness handler, because 300 < 540.
        if (angle <= VERTICAL_ANGLE) {
            // A full screen height swipe covers the whole range. Moving up gives a positive
            // delta, because deltas are measured back toward the start point.
            final boolean leftHalf = mTouchX < mScreenWidth / 2;
            // leftHalf is captured once per gesture, so a swipe that drifts across the middle
            // keeps changing the setting it started on.
            handler = new GestureTouchHandler(mScreenWidth, mScreenHeight) {
                @Override
                protected boolean handleChanges(float deltaX, float deltaY) {
                    return leftHalf ? onSetBrightness(deltaY) : onSetVolume(deltaY);
                }
            };
        } else if (angle >= HORIZONTAL_ANGLE) {
            handler = new GestureTouchHandler(mScreenWidth, mScreenHeight) {
                // Belongs to this handler instance, so every new horizontal swipe can show the
                // channels again.
                private boolean mShown;

                @Override
                protected boolean handleChanges(float deltaX, float deltaY) {
                    // The channels are shown once per swipe.
                    if (!mShown) {
                        mShown = true;
                        onShowChannels();
                    }
                    // Returns true even on later moves, so no delta is held back for the next
                    // change.
                    return true;
                }
            };
        }
        // A null result means no handler took the gesture.
        return handler != null ? handler.start(mTouchX, mTouchY) : null;
    }
}
