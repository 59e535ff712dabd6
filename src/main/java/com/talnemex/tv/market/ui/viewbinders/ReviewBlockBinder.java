/*
 * Binder for the review block: it sets a header text and a rating bar, and if a review listener is
 * set it makes the block's container clickable to report the rating back. The rating is capped at
 * the maximum when the binder is built.
 */
package com.talnemex.tv.market.ui.viewbinders;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talnemex.R;

public class ReviewBlockBinder extends BaseBinder {

	private final int mMaxRating;
	private final float mRating;
	private final String mHeaderText;
	private final String mChannelId;
	private final boolean mIsVideo;
	private OnReviewListener mOnReviewListener;

	public ReviewBlockBinder(int parentLayoutId, int maxRating, float rating, String headerText, String channelId, boolean isVideo) {
		super(parentLayoutId, R.layout.market_details_reviewblock);

		mMaxRating = maxRating;
		// Caps the rating: a max of 5 with a rating of 7 stores 5, and values at or below the max
		// are kept as given.
		if (rating > maxRating) {
			mRating = maxRating;
		} else {
			mRating = rating;
		}
		mHeaderText = headerText;
		mChannelId = channelId;
		mIsVideo = isVideo;
	}

	public void setOnReviewListener(OnReviewListener listener) {
		mOnReviewListener = listener;
	}

	@Override
	public void bindData(View v, LayoutInflater inflater) {
		TextView tv = (TextView) v.findViewById(R.id.market_details_reviewblock_header);
		tv.setText(mHeaderText);
		RatingBar rb = (RatingBar) v.findViewById(R.id.market_details_reviewblock_rating);
		rb.setMax(mMaxRating);
		rb.setRating(mRating);

		// The listener is checked only here, so it must be set before bindView; setting it
		// afterwards adds no click handler.
		if (mOnReviewListener != null) {
			View container = v.findViewById(R.id.market_details_reviewblock_container);
			container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mOnReviewListener.onReview(mRating, mMaxRating, mChannelId, mIsVideo);
				}
			});
		}
	}

}
