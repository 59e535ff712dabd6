/*
 * Grid item for a subscription that hands all view work to a SubscriptionBinder, either passed in
 * or built from a MarketSubscription. It keeps no image of its own, so measuring does nothing, and
 * it reports item type 3 with the subscription layout. Its cell size uses the same formula as
 * category items, but with the subscription aspect height.
 */
package com.talnemex.tv.market.ui.grid.items;

import android.content.res.Resources;
import android.view.ViewGroup;

import com.talnemex.R;
import com.talnemex.app.Application;
import com.talnemex.tv.market.items.MarketSubscription;
import com.talnemex.tv.market.ui.fragments.OnPageCallListener;
import com.talnemex.tv.market.ui.viewbinders.SubscriptionBinder;

public class ItemSubscription extends BaseMarketGridItem {

	protected final SubscriptionBinder mSubscrBinder;

	public ItemSubscription(SubscriptionBinder subscription) {
		super();
		mSubscrBinder = subscription;
		initSize();
	}

	public ItemSubscription(MarketSubscription sub) {
		super();
		mSubscrBinder = new SubscriptionBinder(sub);
		initSize();
	}

	/**
	 * Passes the listener on to the binder rather than keeping it here.
	 */
	public void setOnPageCallListener(OnPageCallListener listener) {
		mSubscrBinder.setOnPageCallListener(listener);

	}

	@Override
	public void bind(ViewGroup container, boolean selected) {
		// The cell container is the root view the binder searches, and null is passed for the
		// inflater.
		mSubscrBinder.bindView(container, null);

	}

	@Override
	public void onMeasureCel(int cellH, int cellW) {
		// TODO: is there needs to set scale to restrict layout with image max size ?

	}

	@Override
	public int getItemType() {
		return 3;
	}

	@Override
	public int getLayoutId() {
		return R.layout.market_subscription;
	}

	private void initSize() {
		final Resources res = Application.getAppResources();
		int cellAspectW = res.getInteger(R.integer.market_item_aspect_width);
		int specifiedW = res.getInteger(R.integer.featured_items_width);
		int numCells = res.getInteger(R.integer.subscriptions_cells_per_row);
		int cellH = res.getInteger(R.integer.market_subscription_aspect_height);
		int cellW = cellAspectW * specifiedW / numCells;
		setCellSize(cellW, cellH);
	}

}
