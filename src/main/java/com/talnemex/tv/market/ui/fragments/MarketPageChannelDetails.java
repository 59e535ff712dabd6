/*
 * Shows the details page of one market item. onCreate reads the item, an optional list of related
 * videos and a preview URL from the arguments, and builds view binders from them. onCreateView
 * then fills in the logo, title, language and buy button before those binders fill the rest of the
 * layout. Message and review callbacks from the binders go to the host activity, which onAttach
 * casts to OnDetailsPageListener, so onAttach must run before any of them. Preview bitmaps arrive
 * through onNewPreview and are shown only when their URL matches the one from the arguments.
 */
package com.talnemex.tv.market.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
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
import com.talnemex.tv.fragments.behave.PreviewLoader;
import com.talnemex.tv.market.items.BaseVideoItem;
import com.talnemex.tv.market.items.Image;
import com.talnemex.tv.market.items.LivePreview;
import com.talnemex.tv.market.items.MarketChannel;
import com.talnemex.tv.market.items.VodVideo;
import com.talnemex.tv.market.ui.OnShowMessageListener;
import com.talnemex.tv.market.ui.viewbinders.IViewBinder;
import com.talnemex.tv.market.ui.viewbinders.MarketGridBinder;
import com.talnemex.tv.market.ui.viewbinders.OnReviewListener;
import com.talnemex.utils.LogTv;
import com.talnemex.widgets.EllipsizingTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class MarketPageChannelDetails extends MarketBaseUiFragment implements OnReviewListener,
		OnShowMessageListener, PreviewLoader.OnNewPreviewListener {

	/**
	 * Define the listener, which must be implemented by activities that contain
	 * this fragment.
	 */
	public static interface OnDetailsPageListener extends OnReviewListener {
		public void showMessage(String message, boolean isError);
	}

	private static final String TAG = "MarketPageChannelDetails";
	private static final String KEY_CHANNEL = "channel";
	private static final String KEY_ITEMS = "items";
	private static final String KEY_PREVIEW = "channelPreview";
	public static final String KEY_TITLE = "titleText";
	public static final String KEY_PRICE = "price";
	public static final String KEY_LOGO_URL = "logoUrl";
	public static final String KEY_LANGUAGE = "languageText";

	/**
	 * Set in onAttach and used to turn message resource ids into text.
	 */
	private Resources mRes;
	private MarketGridBinder mItemsBinder;
	/**
	 * Binder for the detail layout, built by the UI factory in onCreate and bound after the header
	 * fields are filled.
	 */
	private IViewBinder mBinders;
	/**
	 * Item shown by the page, read from KEY_CHANNEL in onCreate.
	 */
	private BaseVideoItem mChannel;
	private OnDetailsPageListener mDetailsListener;
	/**
	 * URL that a bitmap in onNewPreview must match; stays null when the arguments carry no
	 * preview.
	 */
	private String mChannelPreviewUrl;
	/**
	 * Preview view, looked up the first time a matching bitmap arrives and cached afterwards.
	 */
	private ImageView mPreview;
	/**
	 * Target width in pixels for choosing a logo; getDimension returns a float, and the cast drops
	 * the fraction, so 120.7 becomes 120.
	 */
	private int mLogoWidth;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		mRes = activity.getResources();
		mLogoWidth = (int) mRes.getDimension(R.dimen.logo_width);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it logs an error
		try {
			// If the cast fails, only an error is logged and mDetailsListener stays null.
			mDetailsListener = (OnDetailsPageListener) activity;
		} catch (final ClassCastException e) {
			LogTv.e(
					TAG,
					activity.toString() + " must implement "
							+ "OnCastsRequesteListener");

		}
	}

	/**
	 * onCreate reads KEY_CHANNEL and the optional KEY_ITEMS and KEY_PREVIEW from these arguments.
	 */
	public static MarketPageChannelDetails newInstance(final Bundle args) {
		final MarketPageChannelDetails mpcd = new MarketPageChannelDetails();
		mpcd.setArguments(args);
		return mpcd;
	}

	public void addBinder(final IViewBinder binder) {
	}

	public void addBinders(final List<IViewBinder> binders) {
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();
		if (args != null) {
			mChannel = args.getParcelable(KEY_CHANNEL);
			final ArrayList<Parcelable> items = args
					.getParcelableArrayList(KEY_ITEMS);
			// Binder for corresponding list.
			if (items != null && !items.isEmpty()) {
				// An absent or empty list creates no grid binder, so onCreateView skips binding
				// the videos container.
				mItemsBinder = new MarketGridBinder(
						R.id.market_details_videos_scrollcontainer, items, this);
			}
			// Binders for channel details layout.
			mBinders = Application.getInstance().getMarketUiFactory2()
					.makeDetailBinders(mChannel, this, this, this, null);
			final LivePreview preview = args.getParcelable(KEY_PREVIEW);
			if (preview != null) {
				mChannelPreviewUrl = preview.mUrl;
			}
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.market_details_channel,
				container, false);

		// Set channel descriptions.
		final ImageView iv = (ImageView) view
				.findViewById(R.id.market_details_summary_icon);
		// Picks the logo best suited to mLogoWidth; Picasso rejects an empty path, so an empty URL
		// is passed as null, which requests no image.
		final String logoUrl = Image.getBestImage(mChannel.mLogos, mLogoWidth).mUrl;
		Picasso.with(getActivity())
				.load("".equals(logoUrl) ? null : logoUrl)
				.noFade().into(iv);

		final TextView title = (TextView) view
				.findViewById(R.id.market_details_summary_title);
		title.setText(mChannel.mName);

		final TextView lang = (TextView) view
				.findViewById(R.id.market_details_summary_language);

		// With a language line the title is limited to one line, otherwise to two; an
		// EllipsizingTextView keeps its own line limit.
		if (!TextUtils.isEmpty(mChannel.mLanguage)) {
			if (!(title instanceof EllipsizingTextView)) {
				title.setMaxLines(1);
			}
			lang.setText(mChannel.mLanguage);
			lang.setVisibility(View.VISIBLE);
		} else {
			if (!(title instanceof EllipsizingTextView)) {
				title.setMaxLines(2);
			}
			lang.setVisibility(View.GONE);
		}

		String price = null;
		// Only a MarketChannel has a buy text; for any other item price stays null and the else
		// branch handles the button.
		if (mChannel instanceof MarketChannel) {
			price = ((MarketChannel) mChannel).getBuyText(getResources());
		}
		final Button buy = (Button) view.findViewById(R.id.market_buy_button);
		if (!TextUtils.isEmpty(price) && buy != null) {
			buy.setText(price);
			// The buy URL is stored as the button tag, while the click broadcasts the whole
			// channel.
			buy.setTag(((MarketChannel) mChannel).getBuyUrl());
			buy.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					Analytics.sendAction("Market", "Subscribe from ch details", mChannel.mId, 0L);
					// Sent through LocalBroadcastManager, so only receivers registered in this
					// process for this action get the channel under KEY_CHANNEL.
					final Intent intent = new Intent(".handle_market_channel");
					intent.putExtra(KEY_CHANNEL, mChannel);
					LocalBroadcastManager.getInstance(getActivity())
							.sendBroadcast(intent);
				}
			});

			buy.setVisibility(View.VISIBLE);
		} else {
			// A VodVideo keeps the button's space by making it INVISIBLE; other items remove it
			// with GONE.
			if (mChannel instanceof VodVideo) {
				buy.setVisibility(View.INVISIBLE);
			} else {
				if (buy != null && buy.getVisibility() != View.GONE) {
					buy.setVisibility(View.GONE);
				}
			}
		}

		// Binders run after the header fields are set; the grid binder exists only when related
		// items were given.
		mBinders.bindView(view, inflater);
		if (mItemsBinder != null)
			mItemsBinder.bindView(view, inflater);

		handleTiledBack(view.findViewById(R.id.market_details_channel_scroller_container));

		return view;
	}

	@Override
	public void onShowMessage(final String message) {
		// Every message coming from the binders is reported as an error.
		mDetailsListener.showMessage(message, true);

	}

	@Override
	public void onShowMessage(final int messageResource) {
		try {
			// A missing resource id is logged and the message is dropped instead of being thrown
			// to the caller.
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

	/* (non-Javadoc)
	 * @see com.talnemex.tv.fragments.behave.PreviewLoader.OnNewPreviewListener#onNewPreview(java.lang.String, android.graphics.Bitmap)
	 */
	@Override
	public boolean onNewPreview(final String url, final Bitmap bitmap) {
		// Returns true only when the bitmap was shown, and TextUtils.equals treats two nulls as
		// equal. For example, a bitmap for another URL returns false, and a matching bitmap that
		// arrives before the view exists also returns false, with the lookup retried on the next
		// call.
		boolean result = false;
		if (TextUtils.equals(mChannelPreviewUrl, url)) {
			if (mPreview == null) {
				// Searched in the whole activity rather than in this fragment's view, then cached
				// in mPreview.
				final View v = getActivity().findViewById(
						R.id.market_details_channel_preview);
				if (v != null) {
					mPreview = (ImageView) v;
				}
			}
			if (mPreview != null) {
				mPreview.setImageBitmap(bitmap);
				result = true;
			}
		}
		return result;
	}

}
