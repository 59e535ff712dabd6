/*
 * Binder for the short review block: it sets the rating bar's max and value and shows the review
 * count. Each view is filled only if found, so the layout may leave either out.
 */
package com.talnemex.tv.market.ui.viewbinders;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talnemex.R;

public class ShortReviewViewBinder extends BaseBinder {

	private final int mMaxRating;
	private final float mRating;
	private final int mNumberOfReviews;

	public ShortReviewViewBinder(int parentLayoutId, int maxRating, float rating, int numberOfReviews) {
		super(parentLayoutId, R.layout.market_details_shortreview);
		mMaxRating = maxRating;
		mRating = rating;
		mNumberOfReviews = numberOfReviews;
	}

	@Override
	public void bindData(View v, LayoutInflater inflater) {
		RatingBar rb = (RatingBar) v.findViewById(R.id.market_details_shortreview_rating);
		if (rb != null) {
			rb.setMax(mMaxRating);
			rb.setRating(mRating);
		}

		TextView tv = (TextView) v.findViewById(R.id.market_details_shortreviewt_description);
		if (tv != null) {
			// The count is shown as the bare number, so 12 becomes "12" with no label added.
			tv.setText(String.valueOf(mNumberOfReviews));
		}
	}

}
