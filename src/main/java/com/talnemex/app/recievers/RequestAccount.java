/*
 * Forwards account requests to the page loader. Each received intent is re-sent locally as
 * ".page_send_url" with the account URL, which is the account_xml_url resource unless setManualUrl
 * set another.
 */
package com.talnemex.app.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.talnemex.R;

public class RequestAccount extends BroadcastReceiver {
	private final LocalBroadcastManager mLocalBroadcast;
	private final String mDefaultAccountUrl;
	private  String mAccountUrl;
	
	public RequestAccount(Context context) {
		mDefaultAccountUrl = context.getString(R.string.account_xml_url);
		mAccountUrl = mDefaultAccountUrl;
		mLocalBroadcast = LocalBroadcastManager.getInstance(context);
	}
	
	public void setManualUrl(String url) {
		// An empty or null URL restores the default.
		if ( !TextUtils.isEmpty(url) ) {
			mAccountUrl = url;
		} else {
			mAccountUrl = mDefaultAccountUrl;
		}
	}
	
	public String getCurrentUrl() {
		return mAccountUrl;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The same intent object is reused, so its other extras go along with it.
		intent.setAction(".page_send_url");
		intent.putExtra("url", mAccountUrl);
		mLocalBroadcast.sendBroadcast(intent);
	}
}
