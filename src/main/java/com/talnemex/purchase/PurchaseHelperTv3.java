/*
 * Turns purchase data into request URLs and broadcasts them locally under ".page_send_url" for
 * another component to load. restorePurchase posts the purchases string to the account's restore
 * URL. When there is no account or no such URL, it shows a no-subscriptions message and finishes
 * the activity. savePurchase builds a GET URL from the purchase JSON. launchMarket reopens the
 * market activity and showMessage sends a message broadcast, both working through the activity
 * passed to the constructor.
 */
package com.talnemex.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.talnemex.R;
import com.talnemex.app.ApplicationInit;
import com.talnemex.app.TvMarketActivity;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.TvPurshaseHelper;

import java.util.TreeMap;

import org.json.JSONObject;

public class PurchaseHelperTv3 implements TvPurshaseHelper{

	/**
	 * Action and extra keys of the local broadcast that sendUrl sends.
	 */
	private static final String INTENT_FILTER_SEND_URL = ".page_send_url";
	private static final String INTENT_KEY_SEND_ONLY = "sendOnly";
	private static final String INTENT_KEY_PARAMS_GET = "getPar";
	private static final String INTENT_KEY_PARAMS_POST = "postPar";
	private static final String INTENT_KEY_REQUEST_EXTRAS = "reqExtras";
	private static final String KEY_FORCE_CACHE = "firstCache";
	private static final String KEY_FORCE_REDOWNLOAD = "forceDwnl";
	private static final String KEY_URL = "url";
	
    static final String TAG = "TvPurchaseManager";
    
	/**
	 * Query keys that savePurchase appends to the purchase URL.
	 */
	static final String IN_APP_TOKEN = "in_app_token";
	static final String IN_APP_PACKAGE_NAME = "in_app_package_name";
	static final String IN_APP_SUBSCRIPTION_ID = "in_app_subscription_id";
	static final String IN_APP_AND = "&";
	static final String IN_APP_PURCHASES = "in_app_purchases";
	
	private Activity mActivity;
	
	public PurchaseHelperTv3(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void restorePurchase(String purshases) {
		Bundle accountBundle = ApplicationInit.getAccount();
		if(accountBundle == null) {
			showMessage(mActivity.getResources().getString(R.string.no_subscriptions_found));
			mActivity.finish();
		}
		else {
			String url = accountBundle.getString("restore_subscriptions");
			if(TextUtils.isEmpty(url)) {
				showMessage(mActivity.getResources().getString(R.string.no_subscriptions_found));
				mActivity.finish();
			}
			else {
				// TreeMap is Serializable, which putSerializable in sendUrl needs.
				TreeMap<String,String> postParams = new TreeMap<String,String>();
				postParams.put(IN_APP_PURCHASES, purshases);
				sendUrl(url, postParams);
			}
		}
	}

	@Override
	public boolean savePurchase(String jsonInfo) {
		return savePurchase(jsonInfo, null);
	}
	
	@Override
	public boolean savePurchase(String jsonInfo, String url) {
		// Stays false when jsonInfo is null or when parsing or a missing JSON key throws.
		boolean result = false;
		if(jsonInfo != null) {
			try {
				JSONObject jo = new JSONObject(jsonInfo);
				String token = jo.getString("purchaseToken");
				String purchaseUrl;
				// An explicit URL wins, and the purchase's developer payload is the fallback.
				if(TextUtils.isEmpty(url)) {
					purchaseUrl = jo.getString("developerPayload");
				}
				else {
					purchaseUrl = url;
				}
				String getParams = "";
				// "/buy?a=1" gets "&in_app_token=T&in_app_package_name=P&in_app_subscription_id=S"
				// appended, while "/buy" starts the suffix with "?".
				getParams += purchaseUrl.contains("?") ? IN_APP_AND : "?";
				getParams += IN_APP_TOKEN + "=" + token;
				getParams += IN_APP_AND;
				getParams += IN_APP_PACKAGE_NAME + "=" + mActivity.getPackageName();
				getParams += IN_APP_AND;
				getParams += IN_APP_SUBSCRIPTION_ID + "=" + jo.getString("productId");
				purchaseUrl += getParams;
				
				mActivity.getIntent().putExtra("cleareCache", true);
				sendUrl(purchaseUrl, null);
				result = true;
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	@Override
	public void launchMarket() {
		// Copies the launching intent with its extras, except the product id and purchase URL,
		// then finishes the current activity.
		Intent intent = new Intent(mActivity.getIntent());
		intent.setClass(mActivity, TvMarketActivity.class);
		intent.removeExtra("productId");
		intent.removeExtra("purchaseUrl");
		mActivity.startActivity(intent);
		mActivity.finish();
	}
	
	@Override
	public void showMessage(String message) {
		Bundle b = new Bundle();
		b.putString("message", message);
		Intent intent = new Intent(".page_message");
		intent.putExtra("bundle", b);
		// Ordered and system-wide with no permission, unlike sendUrl, which uses the local
		// broadcast manager.
		mActivity.sendOrderedBroadcast(intent, null);
	}
	
	private void sendUrl(String url, TreeMap<String,String> postParams) {
        LogTv.d(TAG, "sending url: " + url);

        // A null or empty URL sends nothing, though the log line above still runs.
        if(!TextUtils.isEmpty(url)) {
        	Intent intent = new Intent(INTENT_FILTER_SEND_URL);
        	intent.putExtra(KEY_URL, url);
        	intent.putExtra(KEY_FORCE_CACHE, false);
        	intent.putExtra(INTENT_KEY_SEND_ONLY, false);
        	intent.putExtra(KEY_FORCE_REDOWNLOAD, true);
        	intent.putExtra(INTENT_KEY_PARAMS_GET, 2);
        	intent.putExtra(INTENT_KEY_PARAMS_POST, 0);
        	// The request-extras bundle is attached only for POST parameters, which savePurchase
        	// never passes.
        	if(postParams != null) {
        		Bundle bundle = new Bundle();
        		bundle.putSerializable("postParams", postParams);
        		intent.putExtra(INTENT_KEY_REQUEST_EXTRAS, bundle);
        	}
        	LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
        }

	}

}
