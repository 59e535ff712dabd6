/*
 * Gives receivers a context and the local broadcast manager, and sends stream URLs as
 * ".page_send_url" local broadcasts under the "url" key, optionally with request extras under
 * "reqExtras".
 */
package com.talnemex.app.recievers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public abstract class BaseSendUrlReciever extends BaseBroadcastReciever {
	private static final String INTENT_FILTER_SEND_URL = ".page_send_url";
	protected final LocalBroadcastManager mLocalBroadcast;

	protected final Context mContext;

	public BaseSendUrlReciever(Context ctx) {
		mContext = ctx;
		mLocalBroadcast = LocalBroadcastManager.getInstance(ctx);
	}

	protected void sendUrl(String streamHref) {
		Intent intent = new Intent(INTENT_FILTER_SEND_URL);
		intent.putExtra(INTENT_KEY_URL, streamHref);
		// sendBroadcast only queues the intent; receivers run later on the main thread, not inside
		// this call.
		mLocalBroadcast.sendBroadcast(intent);
	}

	protected void sendUrl(String streamHref, Bundle extras) {
		Intent intent = new Intent(INTENT_FILTER_SEND_URL);
		intent.putExtra(INTENT_KEY_URL, streamHref);
		intent.putExtra("reqExtras", extras);
		mLocalBroadcast.sendBroadcast(intent);
	}

}
