/*
 * Shows the details of one subscription. onCreate builds a header binder from the subscription and
 * a container binder from its channel list. onCreateView inflates the layout and lets whichever
 * binders exist fill it, and a binder is skipped when its argument is missing.
 */
package com.talnemex.tv.market.ui.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.R;
import com.talnemex.app.Application;
import com.talnemex.tv.market.items.MarketSubscription;
import com.talnemex.tv.market.ui.viewbinders.IViewBinder;
import com.talnemex.tv.market.ui.viewbinders.SubscriptionBinder;

import java.util.List;

public class MarketPageSubscriptionDetails extends MarketBaseUiFragment {

	private static final String KEY_SUBSCRIPTION = "subscription";
	private static final String KEY_CHANNELS = "channels";
	private SubscriptionBinder mSubBinder;
	private IViewBinder mContainerBinder;

	public static MarketPageSubscriptionDetails newInstance(final Bundle args) {
		final MarketPageSubscriptionDetails sd = new MarketPageSubscriptionDetails();
		sd.setArguments(args);
		return sd;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();
		if (args != null) {
			final MarketSubscription subscription = args
					.getParcelable(KEY_SUBSCRIPTION);
			final List<Parcelable> channels = args
					.getParcelableArrayList(KEY_CHANNELS);
			// Stays empty when there is no subscription, so the channel binder still gets a
			// non-null description.
			String description = "";
			if (subscription != null) {
				mSubBinder = Application
						.getInstance()
						.getMarketUiFactory2()
						.makeHeaderSubscriptionBinder(subscription, this);
				// Page navigation from the header binder is routed to this fragment.
				mSubBinder.setOnPageCallListener(this);
				description = subscription.mDescription;
			}
			if (channels != null) {
				mContainerBinder = Application
						.getInstance()
						.getMarketUiFactory2()
						.makeSubscriptionDetailsBinder(description, channels,
								this);
			}
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View v = inflater.inflate(
				R.layout.market_details_subscription, container, false);
		if (mSubBinder != null) {
			mSubBinder.bindView(v, inflater);
		}
		if (mContainerBinder != null) {
			mContainerBinder.bindView(v, inflater);
		}
		handleTiledBack(v
				.findViewById(R.id.market_details_subscription_scrollcontainer));
		return v;
	}
}
