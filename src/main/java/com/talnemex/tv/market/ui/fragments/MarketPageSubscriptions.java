/*
 * Shows a subscriptions page: a header for an optional video, and a binder built from a
 * description, a promotion text and a list of subscriptions that fills the rest of the layout.
 * When the video is free or already subscribed, the layout's buy button becomes a play button that
 * broadcasts the video's href. Message and review callbacks go to the host activity, which
 * onAttach casts to the channel details page's listener interface.
 */
package com.talnemex.tv.market.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnemex.R;
import com.talnemex.app.Analytics;
import com.talnemex.app.Application;
import com.talnemex.tv.market.items.MarketSubscription;
import com.talnemex.tv.market.items.VodVideo;
import com.talnemex.tv.market.ui.OnShowMessageListener;
import com.talnemex.tv.market.ui.viewbinders.IViewBinder;
import com.talnemex.tv.market.ui.viewbinders.OnReviewListener;
import com.talnemex.utils.LogTv;
import com.talnemex.widgets.EllipsizingTextView;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * MarketPageSubscriptions is an market page for subscriptions. 
 * Shows main description, video description
 * and
 * a list of subscriptions.
 */
public class MarketPageSubscriptions extends MarketBaseUiFragment implements
		OnReviewListener, OnShowMessageListener {
	private static final String TAG = "MarketPageSubscriptions";
	
	private static final String KEY_SUBSCRIPTIONS = "items";

	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_PROMOTION = "promo_description";
	private static final String KEY_VIDEO = "video";
	private IViewBinder mBinder;
	private Resources mRes;
	private MarketPageChannelDetails.OnDetailsPageListener mDetailsListener;
	private VodVideo mVideo;

	public static final MarketPageSubscriptions newInstance(final Bundle args) {
		final MarketPageSubscriptions mps = new MarketPageSubscriptions();
		mps.setArguments(args);
		return mps;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		mRes = activity.getResources();
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it logs an error
		try {
			// If the cast fails, only an error is logged and mDetailsListener stays null.
			mDetailsListener = (MarketPageChannelDetails.OnDetailsPageListener) activity;
		} catch (final ClassCastException e) {
			LogTv.e(
					TAG,
					activity.toString()
							+ " must implement OnCastsRequesteListener");

		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();
		if (args != null) {
			final String description = args.getString(KEY_DESCRIPTION);
			final String promotion = args.getString(KEY_PROMOTION);
			@SuppressWarnings("unchecked")
			final List<MarketSubscription> subscriptions = args
					.<MarketSubscription>getParcelableArrayList(KEY_SUBSCRIPTIONS);
			// Null when the arguments carry no video, in which case onCreateView skips the whole
			// header block.
			mVideo = (VodVideo) args.getParcelable(KEY_VIDEO);
			// A single binder covers the description, the promotion and the subscription list;
			// this fragment is passed for three of its listener parameters.
			mBinder = Application
					.getInstance()
					.getMarketUiFactory2()
					.makeDetailsBinder(description, promotion, subscriptions,
							mVideo, this, this, this);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.market_subscriptions,
				container, false);
		final View scroller = v.findViewById(R.id.market_details_channel_scroller_container);
		if (mVideo != null) {
			final TextView title = (TextView) v.findViewById(R.id.market_details_summary_title);
			if (title != null) {
				title.setText(mVideo.mName);
			}
			final ImageView iv = (ImageView) v
					.findViewById(R.id.market_details_summary_icon);
			// Without a parent logo the icon view stays but gets width 0, so it takes no
			// horizontal space.
			if (iv != null && mVideo.mParentLogo != null) {
				Picasso.with(getActivity())
						.load(mVideo.mParentLogo.mUrl)
						.into(iv);
			} else {
				if (iv != null) {
					final ViewGroup.LayoutParams params = iv.getLayoutParams();
					params.width = 0;
					iv.setLayoutParams(params);
				}
			}

			final TextView lang = (TextView) v
					.findViewById(R.id.market_details_summary_language);

			// With a language line the title is limited to one line, otherwise to two; an
			// EllipsizingTextView keeps its own limit.
			if (!TextUtils.isEmpty(mVideo.mLanguage)) {
				if (!(title instanceof EllipsizingTextView)) {
					title.setMaxLines(1);
				}
				lang.setText(mVideo.mLanguage);
				lang.setVisibility(View.VISIBLE);
			} else {
				if (!(title instanceof EllipsizingTextView)) {
					title.setMaxLines(2);
				}
				lang.setVisibility(View.GONE);
			}

			// For a video that is neither free nor subscribed, the button is left as the layout
			// defines it.
			if (mVideo.mIsFree || mVideo.mIsSubscribed) {
				final Button buy = (Button) v.findViewById(R.id.market_buy_button);
				if (buy != null) {
					buy.setText(mRes.getString(R.string.play));
					// The tag holds the href, and the click sends the same href under "url" in a
					// ".page_send_url" local broadcast.
					buy.setTag(mVideo.getHref());					
					buy.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(final View v) {
							Analytics.sendAction("Market", "Playback", mVideo.mId, 0L);
							final Intent intent = new Intent(".page_send_url");
							intent.putExtra("url", mVideo.getHref());
							LocalBroadcastManager.getInstance(getActivity())
									.sendBroadcast(intent);
						}
					});

					buy.setVisibility(View.VISIBLE);
				}
			}
		}
		
		// Bound after the header fields are set, then the tiled background is applied to the
		// scroller found earlier.
		if (mBinder != null) {
			mBinder.bindView(v, inflater);
		}
		handleTiledBack(scroller);

		return v;
	}

	@Override
	public void onShowMessage(final String message) {
		// Every message coming from the binders is reported as an error.
		mDetailsListener.showMessage(message, true);
	}

	@Override
	public void onShowMessage(final int messageResource) {
		try {
			// A missing resource id is logged and the message is dropped.
			mDetailsListener.showMessage(mRes.getString(messageResource), true);
		} catch (final Resources.NotFoundException e) {
			LogTv.d(TAG, "No message resource. " + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void onReview(final float rate, final int maxRate,
			final String channelId, final boolean isVideo) {
		// Passed on unchanged to the host activity.
		mDetailsListener.onReview(rate, maxRate, channelId, isVideo);
	}
}
