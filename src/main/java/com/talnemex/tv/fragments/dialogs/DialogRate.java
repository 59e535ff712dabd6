/*
 * Rating dialog that reads the current and maximum rating, the item id and a video flag from its
 * arguments, and on save reports the rating to the host activity, which must implement
 * OnRateChannelListener.
 */
package com.talnemex.tv.fragments.dialogs;

import android.app.Activity;
import android.os.Bundle;

import com.talnemex.R;
import com.talnemex.utils.dialogs.BaseDialogRate;

public class DialogRate extends BaseDialogRate {
    public static final String KEY_REVIEW = "review";
    public static final String KEY_MAX_REVIEW = "maxreview";
    public static final String KEY_ITEM_ID = "channelId";
    public static final String KEY_ITEM_IS_VIDEO = "itemIsVideo";

    public interface OnRateChannelListener {
        public void channelRate(final String channelId, final int rate, final boolean isVideo);
    }

    private OnRateChannelListener mListener;
    private String mItemId;
    private boolean mIsVideo = false;

    public static DialogRate newInstance(float rating, int maxRating,
                                         String itemId, boolean isVideo) {
        Bundle args = new Bundle();
        args.putFloat(KEY_REVIEW, rating);
        args.putInt(KEY_MAX_REVIEW, maxRating);
        args.putString(KEY_ITEM_ID, itemId);
        args.putBoolean(KEY_ITEM_IS_VIDEO, isVideo);

        DialogRate rd = new DialogRate();
        rd.setArguments(args);
        return rd;
    }

    public static DialogRate newInstance(Bundle args) {
        DialogRate rd = new DialogRate();
        rd.setArguments(args);
        return rd;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Bundle args = getArguments();
        // Max defaults to 5 and the current rating to 0 when the arguments lack them.
        mMaxRating = args.getInt(KEY_MAX_REVIEW, 5);
        mRating = args.getFloat(KEY_REVIEW, 0f);
        mItemId = args.getString(KEY_ITEM_ID);
        mIsVideo = args.getBoolean(KEY_ITEM_IS_VIDEO);

        try {
            mListener = (OnRateChannelListener) activity;
        } catch (ClassCastException ex) {
            // Attaching to an activity without the listener fails with this exception instead of
            // carrying on without one.
            throw new ClassCastException(activity.toString()
                    + " must implement OnRateChannelListener");
        }
    }

    @Override
    protected void saveRate() {
        if (mListener != null) {
            // Only the upper bound is clamped, then the fraction is dropped: 4.7 of 5 reports 4,
            // and 7.0 of 5 reports 5.
            if (mRating > mMaxRating) {
                mRating = mMaxRating;
            }
            mListener.channelRate(mItemId, (int) mRating, mIsVideo);
        }
    }

    @Override
    protected String getTitle() {
        // The same title is used whether the item is a video or a channel.
        return getString(R.string.rate_channel);
    }
}
