/*
 * Shows video-on-demand playback controls: a pause toggle, a seekable timeline, elapsed and total
 * time labels, and up to four hold-to-seek buttons. Duration and pause state come from the
 * fragment arguments, and resuming either starts a repeating Handler task that polls the
 * listener's current position into the timeline or stops it. Holding a seek button adds a fixed
 * offset every 200 ms, pauses playback and shows a signed offset label; releasing seeks to the
 * current position plus that offset. Dragging or D-pad moving the timeline sets a tracking flag
 * that sends polled positions to secondary progress until the seek is committed, and all these
 * paths share mHandler, mIsPaused, mIsTracking and mRelativeSeekTime.
 */
package com.talnemex.tv.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talnemex.baselib.R;
import com.talnemex.tv.player.IMediaPlayer;

public class VodControls extends BaseHidablePlayerControl implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Delay in ms before the relative seek label is hidden once the accumulated offset is back to
     * zero.
     */
    public static final int SEEK_RELATIVE_TIME_DISAPPEAR_DELAY = 700;
    public static final String KEY_DURATION = "dur";
    public static final String KAY_IS_PAUSED = "isPause";

    public static final int SEEK_INTERVAL_LARGE = 20000;
    public static final int SEEK_INTERVAL_SMALL = 5000;

    private static final int DEFAULT_STREAM_DURATION_MS = 60000;
    /**
     * A duration of exactly 3600000 ms is treated like an unknown duration and replaced by the
     * 60000 ms default.
     */
    private static final int STRANGE_DURATION_RETURNED_FOR_LIVE_RTSP_STREAMING = 3600000;
    /**
     * Bounds in ms for the timeline polling interval computed in startSeekCurrentPosition.
     */
    private static final int TIMELINEUPDATE_TIMEOUT_MAX_MS = 950;
    private static final int TIMELINEUPDATE_TIMEOUT_MIN_MS = 200;

    private TextView mTotalTimeTextView;
    private TextView mElapsedTimeTextView;
    private TextView mSeekTimeTextView;

    /**
     * Duration in ms; it is also the timeline maximum, and relativeSeek rejects targets at or
     * beyond it.
     */
    private int mDuration;
    private boolean mIsPaused;
    /**
     * Offset in ms from the current position, built up while a seek button is held and reset to 0
     * on release.
     */
    private int mRelativeSeekTime;

    /**
     * True while the user drags or D-pad moves the timeline; polled positions then go to secondary
     * progress so the thumb the user is moving is not overwritten.
     */
    private boolean mIsTracking = false;

    private Handler mHandler;
    private ToggleButton mPauseButton;
    private SeekBar mTimeline;
    /**
     * Pixel step read from resources; screen width divided by it gives the step count used to pace
     * polling.
     */
    private int mVodTimelineStep;

    private OnVodControlsListener mControlsListener;

    private UpdateTimeline mUpdateTimeline = new UpdateTimeline();
    private SeekTimeUpdateRunnable mSeekTimeUpdateRunnable = new SeekTimeUpdateRunnable();
    private SeekTimeDisappearRunnable mSeekTimeDisappearRunnable = new SeekTimeDisappearRunnable();

    /**
     * If reading the duration or playing state throws, the duration falls back to 60000 ms and
     * isPaused keeps its initial true, so the controls start paused.
     */
    public static VodControls newInstance(IMediaPlayer player) {

        int dur;
        boolean isPaused = true;

        try {
            dur = player.getDuration();
            // For example, a reported duration of 0, -1 or 3600000 becomes 60000.
            if (dur <= 0 || dur == STRANGE_DURATION_RETURNED_FOR_LIVE_RTSP_STREAMING) {
                dur = DEFAULT_STREAM_DURATION_MS;
            }
            isPaused = !player.isPlaying();
        } catch (Exception e) {
            dur = DEFAULT_STREAM_DURATION_MS;
        }
        return newInstance(dur, isPaused);
    }

    public static VodControls newInstance(int duration, boolean isPaused) {
        VodControls vc = new VodControls();

        Bundle bb = new Bundle();
        bb.putInt(KEY_DURATION, duration);
        bb.putBoolean(KAY_IS_PAUSED, isPaused);

        vc.setArguments(bb);

        return vc;
    }

    /**
     * When not tracking, the primary progress and elapsed label follow the position and any
     * secondary progress is cleared; while tracking, only the secondary progress moves.
     */
    public void setVodTimelineProgress(int position) {
        if (mIsTracking) {
            mTimeline.setSecondaryProgress(position);
        } else {
            setElapsedTime(position);
            mTimeline.setProgress(position);
            // clear the secondary progress
            mTimeline.setSecondaryProgress(0);
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mVodTimelineStep = activity.getResources().getDimensionPixelOffset(R.dimen.vod_timeline_step);
        mHandler = new Handler();
        // The listener can be null; in that case the pause button and timeline listeners below are
        // not registered.
        mControlsListener = castParent(OnVodControlsListener.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fullscreen_vod_controls, container, false);

        mTimeline = (SeekBar) view.findViewById(R.id.fullscreen_vod_timeline);
        mPauseButton = (ToggleButton) view.findViewById(R.id.fullscreen_buttons_pause);

        buildVodControl(R.id.fullscreen_buttons_fast_rewind, view, -SEEK_INTERVAL_LARGE);
        buildVodControl(R.id.fullscreen_buttons_rewind, view, -SEEK_INTERVAL_SMALL);
        buildVodControl(R.id.fullscreen_buttons_forward, view, SEEK_INTERVAL_SMALL);
        buildVodControl(R.id.fullscreen_buttons_fast_forward, view, SEEK_INTERVAL_LARGE);

        mElapsedTimeTextView = (TextView) view.findViewById(R.id.fullscreen_elapsed_time);
        mTotalTimeTextView = (TextView) view.findViewById(R.id.fullscreen_total_time);

        view.setOnTouchListener(this);

        if (mControlsListener != null) {
            mPauseButton.setOnClickListener(this);
            mTimeline.setOnSeekBarChangeListener(this);
            mTimeline.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus ends tracking without a seek; updateSeekTime then schedules
                    // hiding the offset label or redraws the preview.
                    if (!hasFocus) {
                        mIsTracking = false;
                        updateSeekTime();
                    }
                }
            });
            mTimeline.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // The first left or right key starts tracking and cancels auto-hide; returning
                    // false lets the SeekBar itself handle the key and move its progress. Enter or
                    // center then commits the seek and consumes the key.
                    if (!mIsTracking && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                        mIsTracking = true;
                        cancelHide();
                    } else if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) && mIsTracking) {
                        stopTrackingAndSeek((SeekBar) v);
                        return true;
                    }
                    return false;
                }
            });
        }

        mSeekTimeTextView = (TextView) view.findViewById(R.id.fullscreen_seek_relative_time);

        Bundle args = getArguments();
        // Without arguments the duration stays 0 and the timeline maximum is left unchanged.
        if (args != null) {
            mDuration = args.getInt(KEY_DURATION, 0);
            mTimeline.setMax(mDuration);
            mIsPaused = args.getBoolean(KAY_IS_PAUSED, false);
        } else {
            mDuration = 0;
        }

        mTotalTimeTextView.setText(formatTime(mDuration));
        // Focus goes to the pause button so D-pad navigation starts there.
        mPauseButton.requestFocus();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplying the stored state starts polling and auto-hide when playing, or stops both
        // when paused.
        handlePauseButton(mIsPaused);
    }

    @Override
    public void onPause() {
        // Polling is removed so the self-reposting task does not run while the fragment is paused.
        mHandler.removeCallbacks(mUpdateTimeline);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (mIsPaused) {
            mControlsListener.onVodPlay();
        } else {
            mControlsListener.onVodPause();
        }
        mIsPaused = !mIsPaused;
        handlePauseButton(mIsPaused);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // do nothing if the position changed by system
        if (mIsTracking && fromUser) {
            setElapsedTime(progress);
        }
    }

    /**
     * Called from outside once a seek finishes; the code assumes playback is running again.
     * Removing before posting keeps only one polling chain alive.
     */
    public void onSeekComplete() {
        mIsPaused = false;
        handlePauseButton(false);
        mHandler.removeCallbacks(mUpdateTimeline);
        mHandler.post(mUpdateTimeline);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mIsTracking = true;
        cancelHide();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        stopTrackingAndSeek(seekBar);
    }

    /**
     * Polling is stopped before the seek so stale positions do not pull the thumb back;
     * onSeekComplete restarts it.
     */
    private void stopTrackingAndSeek(SeekBar seekBar) {
        final int currentPosition = seekBar.getProgress();

        mIsTracking = false;
        mHandler.removeCallbacks(mUpdateTimeline);
        mControlsListener.onSeekTo(currentPosition);
        scheduleHide(-1);
    }

    private void startSeekCurrentPosition() {
        @SuppressWarnings("deprecation")
        int accNums = getActivity().getWindowManager().getDefaultDisplay().getWidth() / mVodTimelineStep;
        int updateTime = mTimeline.getMax() / accNums;
        // If update time greater max timeout, use max. If lesser min timeout, use min.
        if (updateTime > TIMELINEUPDATE_TIMEOUT_MAX_MS) {
            updateTime = TIMELINEUPDATE_TIMEOUT_MAX_MS;
        } else if (updateTime < TIMELINEUPDATE_TIMEOUT_MIN_MS) {
            updateTime = TIMELINEUPDATE_TIMEOUT_MIN_MS;
        }
        mUpdateTimeline.updateIntervalMs = updateTime;
        mHandler.removeCallbacks(mUpdateTimeline);
        mHandler.post(mUpdateTimeline);
    }

    private void relativeSeek(int millis) {
        // Example: position 30000, offset 10000, step 5000 gives a target of 45000. A target below
        // 0 or at or past the duration drops the step and keeps the offset, so holding a button at
        // either end stops the offset growing.
        int newRelativeSeekTime = mRelativeSeekTime + millis;
        int seekTo = mControlsListener.getCurrentPosition() + newRelativeSeekTime;
        if (seekTo < 0 || seekTo >= mDuration) {
            return;
        }
        mRelativeSeekTime = newRelativeSeekTime;
        // Playback is paused on the first accepted step so the preview position stays meaningful.
        if (!mIsPaused) {
            mControlsListener.onVodPause();
            mIsPaused = true;
        }
        updateSeekTime();
    }

    private void setElapsedTime(int position) {
        String text = formatTime(position);
        mElapsedTimeTextView.setText(text);
    }

    private void handlePauseButton(boolean isPaused) {
        // Checked means playing.
        mPauseButton.setChecked(!isPaused);

        if (!isPaused) {
            startSeekCurrentPosition();
            scheduleHide(-1);
        } else {
            mHandler.removeCallbacks(mUpdateTimeline);
            cancelHide();
        }
    }

    private void updateSeekTime() {
        // At zero offset the label is only scheduled to disappear; otherwise the timeline previews
        // position plus offset and the label shows a sign, for example -20000 as "-00:20".
        if (mRelativeSeekTime == 0) {
            mHandler.postDelayed(mSeekTimeDisappearRunnable, SEEK_RELATIVE_TIME_DISAPPEAR_DELAY);
        } else {
            setVodTimelineProgress(mControlsListener.getCurrentPosition() + mRelativeSeekTime);
            mSeekTimeTextView.setVisibility(View.VISIBLE);
            StringBuilder seekTime = new StringBuilder();
            if (mRelativeSeekTime > 0) {
                seekTime.append("+").append(formatTime(mRelativeSeekTime));
            } else {
                seekTime.append("-").append(formatTime(-mRelativeSeekTime));
            }
            mSeekTimeTextView.setText(seekTime.toString());
        }
    }

    private String formatTime(int time) {
        // Integer division truncates milliseconds to whole seconds, so 59999 shows as 59 seconds.
        return DateUtils.formatElapsedTime(time / 1000);
    }

    /**
     * Reposts itself after each update, so the chain runs until a removeCallbacks call stops it.
     */
    private final class UpdateTimeline implements Runnable {
        private int updateIntervalMs = TIMELINEUPDATE_TIMEOUT_MIN_MS;

        @Override
        public void run() {
            setVodTimelineProgress(mControlsListener.getCurrentPosition());
            mHandler.postDelayed(this, updateIntervalMs);
        }
    }

    @Override
    protected void preventJumping(boolean hidden) {
        // INVISIBLE rather than GONE keeps the views' layout space.
        final int visibility = hidden ? View.INVISIBLE : View.VISIBLE;
        mTimeline.setVisibility(visibility);
        mPauseButton.setVisibility(visibility);
    }

    /**
     * One instance per seek button handles both touch and Enter or center keys; pressing starts
     * the repeating offset task and releasing commits the seek.
     */
    private class OnSeekTouchListener implements View.OnTouchListener, View.OnKeyListener {

        private int mInterval;

        public OnSeekTouchListener(int interval) {
            mInterval = interval;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = true;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                onViewPressed(v);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                onViewReleased(v);
            } else {
                // Touch actions other than down and up are not consumed.
                result = false;
            }
            return result;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_DPAD_CENTER) {
                return false;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Key auto-repeat sends more ACTION_DOWN events; pressing again would post a
                // second offset chain, so repeats are only consumed.
                if (event.getRepeatCount() == 0) {
                    onViewPressed(v);
                }
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                onViewReleased(v);
                return true;
            }
            return false;
        }

        private void onViewPressed(View v) {
            // A pending label hide is cancelled, the first step is posted at once, and polling
            // stops so it cannot overwrite the preview.
            mHandler.removeCallbacks(mSeekTimeDisappearRunnable);
            mSeekTimeUpdateRunnable.setInterval(mInterval);
            mHandler.post(mSeekTimeUpdateRunnable);
            mHandler.removeCallbacks(mUpdateTimeline);
            cancelHide();
            v.setPressed(true);
        }

        private void onViewReleased(View v) {
            // The offset is reset before updateSeekTime so that call schedules the label to hide;
            // polling resumes through onSeekComplete.
            mHandler.removeCallbacks(mSeekTimeUpdateRunnable);
            int seekTo = mControlsListener.getCurrentPosition() + mRelativeSeekTime;
            mRelativeSeekTime = 0;
            updateSeekTime();
            mControlsListener.onSeekTo(seekTo);
            scheduleHide(-1);
            v.setPressed(false);
        }
    }

    private void buildVodControl(int id, View parent, int interval) {
        View v = parent.findViewById(id);
        // Layouts that lack a button id simply get no listener for it.
        if (v != null) {
            OnSeekTouchListener listener = new OnSeekTouchListener(interval);
            v.setOnTouchListener(listener);
            v.setOnKeyListener(listener);
        }
    }

    public interface OnVodControlsListener {
        int getCurrentPosition();

        boolean isComplete();

        int getVodDuration();

        void onVodPause();

        void onVodPlay();

        void onSeekTo(int position);
    }

    /**
     * Each 200 ms tick adds the button's interval, so holding fast forward adds about 100 seconds
     * of offset per second held.
     */
    final class SeekTimeUpdateRunnable implements Runnable {

        private static final int SEEK_TIME_UPDATE_DELAY_MILLIS = 200;

        private int mSeekInterval = SEEK_INTERVAL_SMALL;

        public void setInterval(int interval) {
            mSeekInterval = interval;
        }

        @Override
        public void run() {
            relativeSeek(mSeekInterval);
            mHandler.postDelayed(this, SEEK_TIME_UPDATE_DELAY_MILLIS);
        }
    }

    final class SeekTimeDisappearRunnable implements Runnable {
        @Override
        public void run() {
            // GONE releases the label's layout space, unlike preventJumping.
            mSeekTimeTextView.setVisibility(View.GONE);
        }
    }
}
