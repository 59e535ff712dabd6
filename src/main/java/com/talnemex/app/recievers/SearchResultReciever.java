/*
 * Inspects search results that arrive in an ordered broadcast and handles them in the first of
 * three ways that applies. No items sends a "not found" message; a single MarketChannel item opens
 * its link; otherwise the results are re-sent as a market page. When one of these applies, the
 * original broadcast is aborted.
 */
package com.talnemex.app.recievers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.talnemex.R;
import com.talnemex.tv.market.items.MarketChannel;

import java.util.List;

public class SearchResultReciever extends BaseBroadcastReciever {
	private final Context mContext;
	
	public SearchResultReciever(Context context) {
		super();
		mContext = context;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundleAccount = intent.getBundleExtra("bundle");
		if (bundleAccount != null) {
			boolean handled = false;
			// Each later check runs only while the earlier ones returned false.
			handled |= checkForEmptySearchResult(bundleAccount);
			
			if (!handled) {
				handled |= checkForOneMarketChannelResult(bundleAccount, intent);
			}
			
			if (!handled) {
				handled |= checkForMarketGrid(bundleAccount, intent);
			}
			
			if (handled) {
				abortBroadcast();
			}
		}
	}
	
	private boolean checkForEmptySearchResult(Bundle accountBundle) {
		final List<Parcelable> items = accountBundle.getParcelableArrayList("items");
		boolean res = false;
		
		if (items == null || items.size() == 0) {
			// The message text comes from the not_found string resource.
			final Intent message = createSendMessageIntent(mContext.getString(R.string.not_found));
			sendIntentGlobal(message);
			res = true;
		}
		
		return res;
	}
	
	/**
	 * Если был найден всего один канал с ссылкой на маркет, то переходим 
	 * по этой ссылке.
	 */
	private boolean checkForOneMarketChannelResult(Bundle accountBundle, Intent intent) {
		// Starts as true and is cleared when the single-item case does not apply.
		boolean result = true;
		final List<Parcelable> items = accountBundle.getParcelableArrayList("items");
		
		// One item that is a MarketChannel has its href opened directly.
		if (items == null || items.size() == 1) {
			final Parcelable item = items.get(0); 
			// describeContents serves as the type tag that identifies a MarketChannel.
			if (item.describeContents() == MarketChannel.TYPE) {
				Intent send = new Intent(".page_send_url");
				send.putExtra("url", ((MarketChannel) item).mHref);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(send);
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		
		return result;
	}
	
	private boolean checkForMarketGrid(Bundle bundleAccount, Intent intent) {
		final List<Parcelable> items = bundleAccount.getParcelableArrayList("items");
		boolean res = false;
		
		if (items == null || items.size() > 0) { 
			// Both the bundle and the intent are retagged as ".page_market" before the same intent
			// is re-sent.
			bundleAccount.putString("intentFilter", ".page_market");
			intent.setAction(".page_market");
			
			sendIntentGlobal(intent);
			res = true;
		}
		
		return res;
	}	
	
	private void sendIntentGlobal(Intent intent) {
		// Marks the intent as "cached" and sends it as an ordered broadcast with no receiver
		// permission.
		intent.putExtra("intentTag", "cached");
		mContext.sendOrderedBroadcast(intent, null);
	}
}
