/*
 * Base for market fragments that looks up the host's page-request and item-browse listeners on
 * attach. Navigate sends purchase bundles as a local broadcast. Other input is merged into the
 * activity's Intent, and the URL is then passed on to the page-request listener.
 */
package com.talnemex.tv.market.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.talnemex.baselib.fragment.BaseLibUiFragment;
import com.talnemex.tv.fragments.pages.OnItemBrowseListener;
import com.talnemex.tv.market.items.interfaces.ItemBrowsable;

public class MarketBaseUiFragment extends BaseLibUiFragment implements OnPageCallListener {

	protected OnMarketPageRequestListener mListener;
	private OnItemBrowseListener mBrowseListener;

	public interface OnMarketPageRequestListener {

		public abstract void urlSend(String url);

		public abstract void urlSend(String url, Bundle input);

	}

	public void browseItem(ItemBrowsable item) {
		// Ignored when the host lacks the browse listener or the item is null.
		if (mBrowseListener != null && item != null)
			mBrowseListener.browseItem(item);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = castActivity(OnMarketPageRequestListener.class);
		mBrowseListener = castActivity(OnItemBrowseListener.class);
	}

	@Override
	public void Navigate(String url, Bundle input) {
		if (input != null) {
			Activity ac = getActivity();
			if (ac != null) {
				// A bundle with "productId" is treated as a purchase and sent on
				// ".handle_purchase" with its purchase URL, and urlSend is skipped.
				if (input.containsKey("productId")) {
					Intent it = new Intent(".handle_purchase");
					it.putExtra("productId", input.getString("productId"));
					it.putExtra("purchaseUrl", input.getString("purchaseUrl"));
					LocalBroadcastManager.getInstance(ac).sendBroadcast(it);
					return;
				}
				// Other input is merged into the activity's Intent, so code that reads that
				// Intent, such as FragmentPager's restore of the selected tab, sees these extras.
				ac.getIntent().putExtras(input);
			}
		}

		// Reached with null input or a detached activity too, so the URL is still passed on.
		if (mListener != null)
			mListener.urlSend(url, input);
	}

}
