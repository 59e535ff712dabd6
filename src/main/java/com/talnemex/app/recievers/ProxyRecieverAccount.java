/*
 * Overwrites the advertising server address in the parameters carried by a broadcast intent. The
 * address comes from the value stored in the application, from the ads_force_xml_url string
 * resource when none is stored, or later from setManualAdServer.
 */
package com.talnemex.app.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.talnemex.R;
import com.talnemex.app.Application;

/**
 * Подменяет адрес сервера рекламы в параметрах аккаунта.
 */
public class ProxyRecieverAccount extends BroadcastReceiver {
	private static final String INTENT_KEY_BUNDLE 	= "bundle";
	private static final String KEY_AD_SERVER = "ads_path";
	
	private String mManualAdsServer;
	
	public ProxyRecieverAccount(Context context) {
		mManualAdsServer = Application.getInstance().getAdsServer();
		
		if (TextUtils.isEmpty(mManualAdsServer)) {
			mManualAdsServer = context.getString(R.string.ads_force_xml_url);
		} else {
			// A toast shows the address only when a stored one is in use.
			Toast.makeText(context, "Ads server: " + mManualAdsServer, Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * Also stores the address in the application, so a receiver built later starts with it.
	 */
	public void setManualAdServer(String url) {
		mManualAdsServer = url;
		Application.getInstance().setAdsServer(mManualAdsServer);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// An empty address leaves the intent unchanged. The bundle is changed in place and nothing
		// is re-sent.
		if (!TextUtils.isEmpty(mManualAdsServer)) {
			final Bundle params = intent.getBundleExtra(INTENT_KEY_BUNDLE);
			if (params != null) {
				params.putString(KEY_AD_SERVER, mManualAdsServer);
			}
		}
	}	
}
