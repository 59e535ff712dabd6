/*
 * Shows a channel's schedule of casts in a ViewSwitcher: child 0 holds the channel description and
 * child 1 a list of casts. Choosing a new channel clears the casts and asks the host activity for
 * casts from two hours before now, covering one day. The request is tagged with the channel id,
 * and setCasts accepts only results whose tag still matches that id. UI refreshes always go
 * through mUpdateUi on the UI thread. The UTC Time in mTime is shared: getCastsStartTime and
 * getExpires set it to now, and the current-cast lookup reads it. Near-stationary taps on the
 * list, or clicks on the switcher, ask the host to switch views.
 */
package com.talnemex.tv.market.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.talnemex.R;
import com.talnemex.app.Application;
import com.talnemex.baselib.fragment.BaseFragment;
import com.talnemex.tv.fragments.pages.CastsListAdapter;
import com.talnemex.tv.market.items.Cast;
import com.talnemex.tv.market.items.MarketChannel;
import com.talnemex.utils.LogTv;

import java.util.ArrayList;

/**
 * The host activity is cast to both listener interfaces in onAttach, and onCreate creates mCasts
 * before onCreateView reads its size.
 */
public class AccountCastFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Casts start offset before now, in milliseconds (2 hours)
     */
    public final static long CASTS_START_INTERVAL = 2 * 60 * 60 * 1000;
    /**
     * Casts length in milliseconds (1 day)
     */
    public   static final long CASTS_INTERVAL = 24 * 60 * 60 * 1000;
    /**
     * Cast expires parameter in milliseconds (3 hours)
     */
    public static final long EXPIRES_INTERVAL = 3 * 60 * 60 * 1000;
    /**
     * Returned by getViewId and passed to switchCasts on click, so subclasses can report a
     * different view key by overriding getViewId.
     */
    public static final int 			VIEW_KEY_SMALL = 1;
    private static final String 		TAG = "CastsFragment";

    /**
     * Intent extra that onResume reads to pick up the activity's current channel.
     */
    private static final String KEY_ACTIVITY_CURRENT_CHANNEL = "currentCh";

    /**
     * Never null after onCreate and replaced whole rather than edited. getCurrentTimeItem relies
     * on it being ordered by mBegin, because the scan stops at the first cast that begins after
     * now.
     */
    protected ArrayList<Cast> 			mCasts;
    private   ViewSwitcher 				mSwitcher;
    private   TextView 					mDescription;
    private   String			 		mChannelDescription;
    /**
     * Also serves as the request tag through getChannelTag, so a change here makes responses for
     * the old channel stale.
     */
    protected String				    mCurrentChannelId;
    protected ListView 					mList;

    /**
     * Picked in onAttach from config, depending on whether the device uses a 24-hour clock.
     */
    private int mTimeWidth;
    protected CastsListAdapter 			mAdapter;

    /**
     * Switched to UTC in the constructor. It holds the instant of the last setToNow call, made by
     * getCastsStartTime or getExpires.
     */
    protected final Time mTime = new Time();
    /**
     * Posted with runOnUiThread so that setChannel, setCasts and updateData can be called off the
     * UI thread.
     */
    protected final Runnable			mUpdateUi = new Runnable() {

        @Override
        public void run() {
            updateUi();
        }
    };

    protected OnCastsRequestListener mCastRequestListener;
    protected OnCastsSwitchListener mCastSwitchListener;

    /**
     * requestCasts passes the start instant and start + getCastInterval() as the third argument,
     * which is an end instant. For example, with now = N, it passes N-2h and N+22h. The tag is
     * meant to come back to setCasts.
     */
    public interface OnCastsRequestListener {
        public void onCastsRequest(String channelId, long startTime, long duration, String tag, long expiration);
    }

    public interface OnCastsSwitchListener {
        public void switchCasts(int viewId);

    }

    public AccountCastFragment() {
        mTime.switchTimezone("UTC");
    }

    /**
     * VOD channels and repeats of the current id do nothing, so re-selecting a channel never sends
     * a second request. The casts are cleared first so the description shows while the request is
     * pending.
     */
    public void setChannel(MarketChannel channel) {
        if (channel == null || channel.isVOD()) {
            return;
        }
        LogTv.d(TAG, "set Channel :" + channel.mName);
        String newChannelId = channel.mId;
        if (!TextUtils.equals(newChannelId, mCurrentChannelId)) {
            mCurrentChannelId = newChannelId;
            mChannelDescription = channel.mDescription;
            mCasts = new ArrayList<Cast>();
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(mUpdateUi);
            }
            requestCasts(newChannelId);
        }
    }

    /**
     * For example, if now is 10:00 UTC, the expiry is 13:00 UTC in millis.
     */
    protected long getExpires() {
        mTime.setToNow();
        long now = mTime.toMillis(false);
        return (now + EXPIRES_INTERVAL);
    }

    /**
     * Drops null lists and any response whose tag differs from the current channel's tag, such as
     * a late reply for a channel that is no longer shown.
     */
    public void setCasts(String tag, ArrayList<Cast> casts) {
        LogTv.d(TAG, "set casts. tag - " + tag);

        if (casts == null || !TextUtils.equals(tag, getChannelTag())) {
            return;
        }
        mCasts = casts;

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(mUpdateUi);
        }
    }

    protected String getChannelTag() {
        return mCurrentChannelId;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws if the activity implements neither listener? No: a failed cast is only logged and
        // leaves the listener null, and requestCasts then skips the request.
        mTimeWidth = DateFormat.is24HourFormat(activity)? Application.GetConfigParams().cast_time_width_24 :  Application.GetConfigParams().cast_time_width_am_pm;

        try {
            mCastRequestListener = (OnCastsRequestListener) activity;
        } catch (ClassCastException e) {
            LogTv.e(TAG, activity.toString() + " must implement OnCastsRequestListener");
        }

        try {
            mCastSwitchListener = (OnCastsSwitchListener) activity;
        } catch (ClassCastException e) {
            LogTv.e(TAG, activity.toString() + " must implement OnCastsSwitchListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCasts = new ArrayList<Cast>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflateLayout(inflater, container);

        mSwitcher = (ViewSwitcher) view.findViewById(R.id.preview_cast_switcher);
        // A fragment that already has casts opens on the list child, otherwise on the description.
        if (mCasts.size() > 0) {
            mSwitcher.showNext();
        } else {
            mSwitcher.setDisplayedChild(0);
        }
        mDescription = (TextView) view.findViewById(R.id.preview_cast_text);
        mDescription.setText(mChannelDescription);

        mList = (ListView) view.findViewById(R.id.preview_cast_list);
        // The anonymous subclass routes item inflation back to this fragment's overridable
        // inflateItem, so subclasses can change the row layout.
        mAdapter = new CastsListAdapter(inflater) {

            @Override
            protected View inflateItem(LayoutInflater inflater, ViewGroup container) {
                return AccountCastFragment.this.inflateItem(inflater, container);
            }
        };
        if (mCasts.size() > 0) {
            mAdapter.setData(mCasts);
        }
        mList.setAdapter(mAdapter);
        setCurrentCastSelected();
        // The touch listener forwards near-stationary taps to onClick and returns false, so the
        // list still scrolls normally.
        mList.setOnTouchListener(new MyListTouchListener(this));
        mSwitcher.setOnClickListener(this);
        return view;
    }

    /**
     * When no cast covers the current instant, the list scrolls to the top instead.
     */
    protected void setCurrentCastSelected() {
        int pos = getCurrentTimeItem();
        mList.setSelection(pos);
        if (pos == ListView.INVALID_POSITION) {
            mList.setSelectionFromTop(0, 0);
        }
    }

    protected View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.main_preview_cast, container, false);
    }

    protected View inflateItem(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.cast_item, container, false);
    }

    /**
     * currentItem must be a valid index or -1. For example, with begin 1000, end 5000 and mTime at
     * 2000, the result is (1000*100)/4000 = 25.
     */
    protected int getCurrentCastTimeSpentInPercent(int currentItem) {
        int perc = 0;
        if (currentItem != -1) {
            final Cast curCast = mCasts.get(currentItem);
            perc = (int) (((mTime.toMillis(false) - curCast.mBegin) * 100) / (curCast.mEnd - curCast.mBegin));
            LogTv.d(TAG, "current time spent = " + perc);
        }
        return perc;
    }

    /**
     * Returns -1 for an empty list, for a gap before the next cast, or when every cast has ended.
     * For example, with casts [8-9, 10-11] and now = 9:30, the second cast begins after now, so
     * the result is -1.
     */
    protected int getCurrentTimeItem() {
        int size = mCasts.size();
        if (size == 0) {
            return -1;
        }
        // This reads mTime without calling setToNow, so now is the instant of the last
        // getCastsStartTime or getExpires call.
        long now = mTime.toMillis(false);
        for (int i = 0; i < size; i++) {
            Cast curCast = mCasts.get(i);
            if (((curCast.mBegin <= now) && (curCast.mEnd > now))) {
                return i;
            }
            if ((curCast.mBegin > now)) {
                return -1;
            }
        }
        return -1;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up a channel passed in the activity's intent, which may differ from the one set
        // earlier through setChannel.
        checkCurrentChannel(getActivity());
    }

    @Override
    public void onClick(View v) {
        mCastSwitchListener.switchCasts(getViewId());
    }

    protected void requestCasts(String channelId) {
        if (mCastRequestListener != null) {
            String tag = getChannelTag();
            LogTv.d(TAG, "request casts. tag - " + tag);
            final long startTime = getCastsStartTime();
            mCastRequestListener.onCastsRequest(channelId, startTime, startTime + getCastInterval(), tag, getExpires());
        }
    }

    /**
     * Does nothing without an activity, without the extra, or when the id is unchanged. Otherwise
     * it stores the channel and re-requests through updateData.
     */
    private void checkCurrentChannel(Activity activity) {
        if (activity != null) {
            final MarketChannel channel = activity.getIntent().getParcelableExtra(KEY_ACTIVITY_CURRENT_CHANNEL);
            if (channel != null) {
                final String newId = channel.mId;
                if (!TextUtils.equals(mCurrentChannelId, newId)) {
                    mCurrentChannelId = newId;
                    mChannelDescription = channel.mDescription;
                    updateData(mCurrentChannelId, mChannelDescription);
                }
            }
        }
    }

    /**
     * An empty or null id is ignored, so nothing is requested.
     */
    private void updateData(String newChannelId, String newChannelDescription) {
        if (!TextUtils.isEmpty(newChannelId)) {
            mCurrentChannelId = newChannelId;
            mChannelDescription = newChannelDescription;
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(mUpdateUi);
            }

            requestCasts(newChannelId);
        }
    }

    /**
     * Turns a touch into a click when the finger moves less than the deviation on both axes
     * between DOWN and UP.
     */
    private static final class MyListTouchListener implements View.OnTouchListener {
        // a touch that moves less than these deviations (in pixels) counts as a click
        private static final float POS_CLICK_DEVIATION = 10;
        private static final float NEG_CLICK_DEVIATION = -10;

        private final View.OnClickListener mListener;
        private float mX, mY;

        public MyListTouchListener(View.OnClickListener listener) {
            super();
            mListener = listener;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Masking drops the pointer index bits, so multi-touch variants of DOWN and UP still
            // match.
            final int action = event.getAction() & MotionEvent.ACTION_MASK;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mX = event.getX();
                    mY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    // The bounds are strict: a move of 9.5 px counts as a click, but a move of
                    // exactly 10 px does not.
                    final float x = mX - event.getX();
                    if (x < POS_CLICK_DEVIATION && x > NEG_CLICK_DEVIATION) {
                        final float y = mY - event.getY();
                        if (y < POS_CLICK_DEVIATION && y > NEG_CLICK_DEVIATION) {
                            mListener.onClick(v);
                        }
                    }


                    break;
            }

            // Never consumes the event, so the ListView keeps its own scrolling and selection
            // handling.
            return false;
        }

    }

    /**
     * Does nothing before onCreateView has assigned mSwitcher. An empty list switches back to the
     * description child.
     */
    protected void updateUi() {
        if (mSwitcher != null) {
            if (mCasts.size() > 0) {
                mAdapter.setData(mCasts);
                // Child 1 is the list, matching the showNext path in onCreateView.
                mSwitcher.setDisplayedChild(1);
                mAdapter.notifyDataSetChanged();
                setCurrentCastSelected();
            } else {
                mSwitcher.setDisplayedChild(0);
                mDescription.setText(mChannelDescription);
            }
        }
    }

    protected long getCastInterval() {
        return CASTS_INTERVAL;
    }

    /**
     * For example, if now is 10:00 UTC, casts are requested from 08:00 UTC.
     */
    protected long getCastsStartTime() {
        mTime.setToNow();
        long now = mTime.toMillis(false);
        return (now - CASTS_START_INTERVAL);
    }

    protected int getViewId() {
        return VIEW_KEY_SMALL;
    }
}
