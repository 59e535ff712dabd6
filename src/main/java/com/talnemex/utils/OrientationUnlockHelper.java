/*
 * Releases an orientation lock once the device is physically turned to the requested orientation
 * or its reverse. The constructor works out once whether the device's natural orientation is
 * landscape; lockLandscape or lockPortrait records the target and enables a sensor-driven
 * OrientationListener. Each reading is offset by 90 degrees when the device type and the target
 * differ, folded into 0..180, and checked against a window around 0 and 180. A hit disables the
 * listener, clears mLocked and calls the callback.
 */
package com.talnemex.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

@TargetApi(8)
/**
 * Helper class to enable rotation of landscape-locked screen to reverse landscape position
 */
public class OrientationUnlockHelper {
    /**
     * Width in degrees of the window after folding: folded readings 0..9 and 171..180 trigger
     * unlocking.
     */
    private static final int MIN_ANGLE_DIFF_TO_UNLOCK = 10;

    public interface OrientationUnlockCallback {
        void unlock();
    }

    private final Activity mActivity;
    private final OrientationUnlockCallback mCallback;
    private boolean mIsLandscapeDevice;
    private boolean mLocked;
    private OrientationListener mOrientationListener;
    private boolean mLockedForLandscape;

    public OrientationUnlockHelper(final Activity activity, final OrientationUnlockCallback callback) {
        mActivity = activity;
        mCallback = callback;
        final WindowManager manager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        final Configuration config = activity.getResources().getConfiguration();
        final int rotation = manager.getDefaultDisplay().getRotation();
        // whether the display is in its natural rotation or turned by 180 degrees:
        final boolean naturalIsPortrait = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180);
        final boolean configIsPortrait = config.orientation == Configuration.ORIENTATION_PORTRAIT;
        // Landscape-natural means rotation and configuration disagree: a display showing landscape
        // at ROTATION_0 gives true != false, so true, while one showing portrait at ROTATION_0
        // gives false.
        mIsLandscapeDevice = naturalIsPortrait != configIsPortrait;
    }

    /**
     * lock landscape
     */
    public void lockLandscape() {
        lock(true);
    }

    /**
     * lock portrait
     */
    public void lockPortrait() {
        lock(false);
    }

    /**
     * listen for orientation
     */
    private void lock(final boolean landscape) {
        mLocked = true;
        mLockedForLandscape = landscape;
        // The listener is created on the first lock and then reused; later locks only change
        // mLockedForLandscape and enable it again.
        if (mOrientationListener == null) {
            mOrientationListener = new OrientationListener(mActivity);
        }
        mOrientationListener.enable();
    }

    /**
     * disable and unlock
     */
    public void disable() {
        unlock();

        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
    }

    /**
     * reset lock state and notify callback
     */
    private void unlock() {
        mLocked = false;

        mCallback.unlock();
    }

    public boolean isLocked() {
        return mLocked;
    }

    private final class OrientationListener extends OrientationEventListener {
        public OrientationListener(final Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                // Example: a portrait-natural device locked to landscape that reads 270 becomes
                // 360, folds to 180 and unlocks; a reading of 0, held upright, becomes 90 and
                // stays locked.
                if (mIsLandscapeDevice != mLockedForLandscape) {
                    //if device config/natural orientation and requested orientation are different - turn rotation by 90 deg
                    orientation += 90;
                }
                //reduce orientation to interval [0..180]
                while (orientation > 180) {
                    orientation -= 180;
                }
                while (orientation < 0) {
                    orientation += 180;
                }

                if (orientation < MIN_ANGLE_DIFF_TO_UNLOCK || (180 - orientation) < MIN_ANGLE_DIFF_TO_UNLOCK) {
                    //if device is close to the locked orientation or its reverse
                    disable();
                }
            }
        }

        @Override
        public void disable() {
            // Stops sensor updates before resetting the lock, so no further readings are delivered
            // after this unlock.
            super.disable();
            unlock();
        }
    }

}
