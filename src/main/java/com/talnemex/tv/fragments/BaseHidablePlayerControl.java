/*
 * Provides an invisible touch view that, while the fragment is resumed, counts down to a request
 * that hides the player UI by sending View.SYSTEM_UI_FLAG_FULLSCREEN to the parent listener.
 * onResume turns it on and starts the default countdown, and onPause turns it off and cancels it.
 * A touch-down carrying TvSystemUiVisibilityController.EDGE_FLAGS hides at once, and any other
 * touch restarts the countdown. onStop and onStart call the preventJumping hook, which has an
 * empty body here.
 */
package com.talnemex.tv.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.baselib.fragment.BaseLibUiFragment;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.Util;

public class BaseHidablePlayerControl extends BaseLibUiFragment implements View.OnTouchListener{

    private static final int DEFAULT_HIDE_TIMEOUT_MS = 10000;

    public static final String KEY_HIDE_TIMEOUT = "hideTime";
    private boolean mIsActive;
    private TvSystemUiVisibilityController.OnTvSystemUiVisibilityChangeListener mUiListener;
    /**
     * Delay in milliseconds used by scheduleHide(-1). It comes from the hideTime argument and
     * defaults to 10000; a negative value turns off the automatic hide.
     */
    private int mHideTimeout;
    private boolean mWasJumpPrevented = false;

    public static BaseHidablePlayerControl newInstance() {
        return new BaseHidablePlayerControl();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LogTv.d(this, "on attach");
        mUiListener = castParent(TvSystemUiVisibilityController.OnTvSystemUiVisibilityChangeListener.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The default is assigned before the try, so it stays in place if reading the argument
        // throws.
        mHideTimeout = DEFAULT_HIDE_TIMEOUT_MS;
        if (args != null) {
            try {
                mHideTimeout = args.getInt(KEY_HIDE_TIMEOUT, DEFAULT_HIDE_TIMEOUT_MS);
            } catch (Exception e) {
                LogTv.e(this, e);
            }
        }
    }

    @Override
    public void onPause() {
        // Cleared before the pending hide is removed, so scheduleHide does nothing until onResume
        // sets it again.
        mIsActive = false;
        LogTv.d(this, "on pause");
        mHandler.removeCallbacks(mHide);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setOnTouchListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogTv.d(this, "on resume");
        mIsActive = true;
        scheduleHide(-1);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean result = false;
        int action = Util.getActionMasked(event);
        LogTv.d(this, "on touch. action - ", action);
        // Only a marked touch-down is consumed (returns true) and hidden immediately; every other
        // event restarts the countdown and is passed on.
        if(action == MotionEvent.ACTION_DOWN && event.getEdgeFlags() == TvSystemUiVisibilityController.EDGE_FLAGS) {
            LogTv.d(this, "touch catched. ");
            result = true;
            scheduleHide(0);
        } else {
            scheduleHide(-1);
        }
        return result;
    }

    /**
     * A positive timeout posts the hide after that many ms and zero posts it at once. A negative
     * one uses mHideTimeout: with hideTime 3000 it posts after 3000 ms, and with hideTime -1 it
     * only removes the pending hide.
     */
    protected void scheduleHide(int timeout) {
        LogTv.d(this, "schedule hide - ", timeout, ". isActive - ", mIsActive, " parent - ", this.hashCode());
        // While inactive, the call neither cancels nor posts anything.
        if(mIsActive) {
            mHandler.removeCallbacks(mHide);
            if (timeout > 0) {
                mHandler.postDelayed(mHide, timeout);
            } else if (timeout < 0) {
                if (mHideTimeout >= 0) {
                    mHandler.postDelayed(mHide, mHideTimeout);
                }
            } else
                mHandler.post(mHide);
        }
    }

    protected void cancelHide() {
        mHandler.removeCallbacks(mHide);
    }

    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            hideUserUi();
        }
    };

    protected void hideUserUi() {
        LogTv.d(this, "hide from control.");
        if(mUiListener != null) {
            mUiListener.onTvSystemUiVisibilityChange(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Hook with an empty body, called with true from onStop and with false from onStart once a
     * stop has happened.
     */
    protected void preventJumping(boolean hide) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is set in onStop and never cleared, so after the first stop every start calls
        // preventJumping(false).
        if(mWasJumpPrevented) {
            preventJumping(false);
        }
    }

    @Override
    public void onStop() {
        preventJumping(true);
        mWasJumpPrevented = true;
        super.onStop();
    }
}
