/*
 * Binds one subscription row from a MarketSubscription: it fills in the title, the optional
 * channel promo text, the period text and the buy button, and moves the click-to-view label below
 * whichever text view is showing. A buy click is sent to analytics and then passed to onBuyButton.
 * That method either shows a yes/no confirmation dialog, which unsubscribes when the answer is
 * yes, or navigates to the buy URL. A click on the highlight area navigates to the subscription's
 * href. Every navigation goes through mPageCallListener, so nothing happens on click until
 * setOnPageCallListener has been called.
 */
package com.talnemex.tv.market.ui.viewbinders;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnemex.R;
import com.talnemex.app.Analytics;
import com.talnemex.app.Application;
import com.talnemex.tv.market.items.MarketSubscription;
import com.talnemex.tv.market.ui.fragments.OnPageCallListener;
import com.talnemex.utils.LogTv;

public class SubscriptionBinder implements View.OnClickListener, IViewBinder,
		DialogInterface.OnClickListener {
	protected final MarketSubscription mSub;
	protected OnPageCallListener mPageCallListener;
	protected final Resources mRes = Application.getAppResources();

	public SubscriptionBinder(MarketSubscription sub) {
		mSub = sub;
	}

	public void setOnPageCallListener(OnPageCallListener listener) {
		mPageCallListener = listener;
	}

	public MarketSubscription getSubscription() {
		return mSub;
	}

	public void onBuyButton(View v) {
		// A view with no tag yields the string "null" here, which is not empty; bindView tags the
		// buy button only with a URL it has already checked.
		final String url = String.valueOf(v.getTag());
		LogTv.d("SubscriptionBinder", "onBuyButton");
		if (!TextUtils.isEmpty(url) && mPageCallListener != null) {
			Bundle extras = null;
			// Only the first payment is examined, and only an "in_app" type adds the product id
			// and purchase URL as extras for the navigation.
			if(mSub != null && mSub.mPayments != null && !mSub.mPayments.isEmpty() && TextUtils.equals(mSub.mPayments.get(0).mType, "in_app")) {
				extras = new Bundle();
				extras.putString("productId", mSub.mPayments.get(0).mId);
				extras.putString("purchaseUrl", mSub.mPayments.get(0).mHref);
			}
			// An already subscribed item with confirmation text asks the user first, and its
			// dialog buttons call back into onClick(DialogInterface, int). On this path the
			// listener must be a Fragment, because its activity hosts the dialog.
			if (mSub.mSubscribed && !TextUtils.isEmpty(mSub.mConfirmation)) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						((Fragment) (mPageCallListener)).getActivity());
				builder.setMessage(mSub.mConfirmation)
						.setPositiveButton(R.string.yes, this)
						.setNegativeButton(R.string.no, this);
				final AlertDialog dialog = builder.create();
				dialog.show();
			} else
				mPageCallListener.Navigate(url, extras);
		}
	}

	@Override
	public void onClick(View v) {
		// Used for the highlight view, whose tag bindView sets to the subscription's href; no
		// extras are passed.
		final String url = String.valueOf(v.getTag());
		if (!TextUtils.isEmpty(url) && mPageCallListener != null)
			mPageCallListener.Navigate(url, null);
	}

	@Override
	public void bindView(View v, LayoutInflater inflater) {
		final TextView name = (TextView) v
				.findViewById(R.id.market_details_subscrblock_item_title);
		name.setText(mSub.mName);
		final TextView channelsList = (TextView) v
				.findViewById(R.id.market_details_subscrblock_item_channels_list);
		final TextView clickToView = (TextView) v
				.findViewById(R.id.market_details_subscrblock_item_click_to_view);
		// When there is promo text, click-to-view goes below the channels list, and otherwise
		// below the title, because the channels list is then GONE and takes no space.
		if (null != channelsList) {
			RelativeLayout.LayoutParams params = null;
			if (null != clickToView)
				params = (RelativeLayout.LayoutParams) clickToView.getLayoutParams();
			if (!TextUtils.isEmpty(mSub.mChannelsPromo)) {
				channelsList.setVisibility(View.VISIBLE);
				channelsList.setText(mSub.mChannelsPromo);
				if (null != params)
					params.addRule(RelativeLayout.BELOW,
							R.id.market_details_subscrblock_item_channels_list);
			} else {
				if (null != params)
					params.addRule(RelativeLayout.BELOW,
							R.id.market_details_subscrblock_item_title);
				channelsList.setVisibility(View.GONE);
			}
			if (null != params)
				clickToView.setLayoutParams(params);
		}
		final TextView period = (TextView) v
				.findViewById(R.id.market_details_subscrblock_item_period);
		final String text = mSub.getTypeDescription(mRes);
		// INVISIBLE alone would keep the empty period's space, so its height is also set to zero.
		if (TextUtils.isEmpty(text) && period != null) {
			period.setVisibility(View.INVISIBLE);
			ViewGroup.LayoutParams lp = period.getLayoutParams();
			lp.height = 0;
			period.setLayoutParams(lp);
		} else {
			if (period != null) {
				period.setText(text);
			}
		}
		final Button buy = (Button) v.findViewById(R.id.market_buy_button);
		final TextView buyText = (TextView) v.findViewById(R.id.market_buy_text);
		final String price = mSub.getBuyText(v.getContext().getResources());
		final String url = mSub.getBuyUrl();
		// There are three states: a price with a real URL gives an active button, a price with an
		// empty URL gives a disabled "subscribed" button, and anything else hides the button. For
		// example, a price with the URL text "null" fails both tests and the button is hidden.
		if (!TextUtils.isEmpty(price) && !TextUtils.equals(url, "null")
				&& !TextUtils.isEmpty(url)) {
			buy.setTag(url);
			if (!TextUtils.isEmpty(text)) {
				if (buyText != null) {
					buyText.setVisibility(View.VISIBLE);
				}
				// The period text goes on a second line of the button label.
				buy.setText(price + "\n" + text);
			} else
				buy.setText(price);
			
			// Inside the anonymous listener, this would mean the listener itself, so the binder is
			// captured here.
			final SubscriptionBinder binder = this;
			buy.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Analytics.sendAction("Market", "Subscribe from grid", mSub.mId, 0L);
					binder.onBuyButton(v);
				}
			});
			buy.setVisibility(View.VISIBLE);

		} else if (!TextUtils.isEmpty(price) && TextUtils.isEmpty(url)) {
			buy.setText(R.string.subscribed);
			buy.setEnabled(false);
			buy.setVisibility(View.VISIBLE);

		} else {
			buy.setVisibility(View.INVISIBLE);
		}
		final View highlight = v
				.findViewById(R.id.market_details_subscrblock_item_highlight);
		if (highlight != null) {
			highlight.setTag(mSub.mHref);
			highlight.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button acts, and it navigates to the unsubscribe href; the negative
		// button just lets the dialog close.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			mPageCallListener.Navigate(mSub.mUnsubscribeHref, null);
		}

	}

}
