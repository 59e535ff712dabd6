/*
 * Groups several subscription binders into one block. A non-empty promotion picks the promo layout
 * and fills its header; otherwise the plain subscription block is used. bindData passes the
 * current page listener to each child, inflates an item row into the container, binds it and
 * appends it, keeping the order in which they were added. bindView skips the whole block when no
 * subscriptions were added.
 */
package com.talnemex.tv.market.ui.viewbinders;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnemex.R;
import com.talnemex.tv.market.items.MarketSubscription;
import com.talnemex.tv.market.ui.fragments.OnPageCallListener;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionsGroupBinder extends BaseBinder {
	private String mPromotion;
	private final List<SubscriptionBinder> mSubsBinders;
	private OnPageCallListener mOnPageCallListener;

	public SubscriptionsGroupBinder(final int parentLayoutId,
			final String promotion) {
		// Whether promotion is empty decides the layout here, and also whether bindData later sets
		// the header text.
		super(parentLayoutId, TextUtils.isEmpty(promotion) ? R.layout.market_details_subscrblock : R.layout.market_details_promoblock);
		mPromotion = promotion;
		mSubsBinders = new ArrayList<SubscriptionBinder>();
	}

	public void addSubscription(final SubscriptionBinder binder) {
		mSubsBinders.add(binder);
	}

	public void addSubscription(final MarketSubscription sub) {
		mSubsBinders.add(new SubscriptionBinder(sub));
	}

	public void setOnPageCallListener(final OnPageCallListener listener) {
		mOnPageCallListener = listener;
	}
	
	@Override
	public void bindData(final View v, LayoutInflater inflater) {
		final ViewGroup vg = (ViewGroup) v
				.findViewById(R.id.market_details_subscrblock_container);

		final TextView promotion = (TextView) v.findViewById(R.id.market_details_subscrblock_header);
		if(promotion != null && !TextUtils.isEmpty(mPromotion)) {
			promotion.setText(mPromotion);
		}
		// The listener is copied at bind time, so setOnPageCallListener must be called before this
		// runs to reach the child rows.
		for (SubscriptionBinder subscr : mSubsBinders) {
			subscr.setOnPageCallListener(mOnPageCallListener);
			final View item = inflater.inflate(
					R.layout.market_details_subscrblock_item, vg, false);
			subscr.bindView(item, inflater);
			vg.addView(item);
		}
	}

	@Override
	public void bindView(View parent, LayoutInflater inflater) {
		// With no subscriptions the block is not bound at all, so no empty header appears.
		if(mSubsBinders.size() > 0) {
			super.bindView(parent, inflater);
		}
	}
}
