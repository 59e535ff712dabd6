/*
 * Covers the player with an invisible view whose touches pass first through checkTouch and then
 * through a PlayerGestureController subclass. A touch-down marked with EDGE_FLAGS asks the
 * activity to show the system UI. Gestures become volume, brightness and channel-list calls on
 * listeners taken from the activity. Events passed to onUnhandledEvent are marked and
 * re-dispatched 50 ms later as ACTION_DOWN to the view with id fullscreen_main.
 * BaseHidablePlayerControl checks the same marker.
 */
package com.talnemex.tv.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.baselib.R;
import com.talnemex.baselib.fragment.BaseFragment;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PlayerGestureController;
import com.talnemex.utils.Util;

public class TvSystemUiVisibilityController extends BaseFragment {

    // Edge flag value that marks touch events re-posted by this controller
    public static final int EDGE_FLAGS = -1;
    private static final String TAG = "TvUiVisibilityHandler";

    /**
     * Also taken from the parent by BaseHidablePlayerControl: this controller sends
     * View.SYSTEM_UI_FLAG_VISIBLE and that one sends View.SYSTEM_UI_FLAG_FULLSCREEN.
     */
    public interface OnTvSystemUiVisibilityChangeListener {
        boolean isFullscreen();
        void onTvSystemUiVisibilityChange(int flags);
        void showChannels();
    }

    public interface OnVolumeChangeListener {
        boolean onVolumeChange(float diff, boolean hide);
    }

    public interface OnBrightnessChangeListener {
        boolean onBrightnessChange(float diff);
    }

    private Handler mHandler;
    private ViewGroup mMainScreenView;
    private OnTvSystemUiVisibilityChangeListener mUiVisibilityChangeListener;
    private OnVolumeChangeListener mVolumeChangeListener;
    private OnBrightnessChangeListener mBrightnessChangeListener;

    public static TvSystemUiVisibilityController newInstance() {
        return new TvSystemUiVisibilityController();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The Handler is created here and is used only to delay the re-posted touch events.
        mHandler = new Handler();
        mUiVisibilityChangeListener = castActivity(OnTvSystemUiVisibilityChangeListener.class);
        mVolumeChangeListener = castActivity(OnVolumeChangeListener.class);
        mBrightnessChangeListener = castActivity(OnBrightnessChangeListener.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setOnTouchListener(new PlayerGestureController(getActivity()){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A marked touch-down is consumed by checkTouch, so it never reaches the gesture
                // controller.
                return checkTouch(event) || super.onTouch(v, event);
            }

            @Override
            protected void onUnhandledEvent(MotionEvent event) {
                // The marker lets checkTouch here and BaseHidablePlayerControl.onTouch tell the
                // re-posted copy from a real touch.
                event.setEdgeFlags(EDGE_FLAGS);
                rePostTouchEvent(event);
            }

            @Override
            protected void onShowChannels() {
                callChannels();
            }

            @Override
            protected boolean onSetVolume(float diff) {
                // Gesture-driven volume changes always pass true for hideIfVisible.
                return TvSystemUiVisibilityController.this.setVolume(diff, true);
            }

            @Override
            protected boolean onSetBrightness(float diff) {
                return TvSystemUiVisibilityController.this.setBrightness(diff);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The main screen view is looked up again on each resume; until then, re-posted events are
        // dropped by the null check in the delayed runnable.
        mMainScreenView = (ViewGroup) getActivity().findViewById(R.id.fullscreen_main);
    }

    private boolean checkTouch(MotionEvent event) {
        boolean handle = false;
        int action = Util.getActionMasked(event);
        if(action == MotionEvent.ACTION_DOWN && event.getEdgeFlags() == EDGE_FLAGS) {
            LogTv.d(this, "touch catched. ");
            handle = true;
            showSystemUi();
        }
        return handle;
    }

    private void showSystemUi() {
        LogTv.d(this, "show system ui");
        // Unlike the other listener calls, this one is not null-checked.
        mUiVisibilityChangeListener.onTvSystemUiVisibilityChange(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    private void rePostTouchEvent(MotionEvent event) {
        final MotionEvent proxyEvent;
        LogTv.d(this, "repost touchevent. ", event, ". MainScreenView - ", mMainScreenView);
        // A copy is needed because the delayed runnable uses the event after the current touch
        // dispatch has returned.
        proxyEvent = MotionEvent.obtainNoHistory(event);
        // Forcing ACTION_DOWN makes the marker checks, which require a down action, match whatever
        // the original action was.
        proxyEvent.setAction(MotionEvent.ACTION_DOWN);
        int edgeFlags = event.getEdgeFlags();
        proxyEvent.setEdgeFlags(edgeFlags);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mMainScreenView != null) {
                    mMainScreenView.dispatchTouchEvent(proxyEvent);
                }
            }
        }, 50);
    }

    /**
     * Returns false when the activity does not implement OnVolumeChangeListener; otherwise returns
     * the listener's result.
     */
    private boolean setVolume(float diff, boolean hideIfVisible) {
        boolean result = false;
        LogTv.d(TAG, "set volume : " + diff);
        if(mVolumeChangeListener != null) {
            result = mVolumeChangeListener.onVolumeChange(diff, hideIfVisible);
        }
        return result;
    }

    /**
     * Returns false when the activity does not implement OnBrightnessChangeListener; otherwise
     * returns the listener's result.
     */
    private boolean setBrightness(float diff) {
        boolean result = false;
        LogTv.d(TAG, "set brightness : " + diff);
        if(mBrightnessChangeListener != null) {
            result = mBrightnessChangeListener.onBrightnessChange(diff);
        }
        return result;
    }

    /**
     * Does nothing if the activity does not implement OnTvSystemUiVisibilityChangeListener.
     */
    private void callChannels() {
        LogTv.d(TAG, "call channels");
        if(mUiVisibilityChangeListener != null) {
            mUiVisibilityChangeListener.showChannels();
        }
    }

}
