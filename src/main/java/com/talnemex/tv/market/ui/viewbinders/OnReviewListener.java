/*
 * Callback for a review request, given the rating, its maximum, the channel id and a video flag.
 */
package com.talnemex.tv.market.ui.viewbinders;

public interface OnReviewListener {
	void onReview(float rating, int maxRating, String channelId, boolean isVideo);
}
