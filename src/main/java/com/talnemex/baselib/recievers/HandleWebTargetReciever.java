/*
 * Opens a link carried in a broadcast in the store app, an external browser, or the in-app
 * WebViewActivity. onReceive reads the link and mode either from a "bundle" extra, which always
 * means in-app, or from the "target" and "default_browser" extras, where the browser is the
 * default. Market links always go to a plain view intent. Every launch goes through startActivity,
 * which needs the last started activity from the callback and drops the request when there is
 * none.
 */
package com.talnemex.baselib.recievers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.baselib.activity.WebViewActivity;
import com.talnemex.baselib.app.LastActivityFoundCallback;

import java.util.List;

public class HandleWebTargetReciever extends BroadcastReceiver {
	public static final String MARKET_SCHEME = "market";
	
	private static final String DEFAULT_BROWSER_PACKAGE = "com.android.browser";
	private static final String DEFAULT_BROWSER_CLASS = "com.android.browser.BrowserActivity";

	private final LastActivityFoundCallback mLastActivity;
	private final Context mContext;
	/**
	 * Reset on every broadcast and read later by openInWebViewActivity.
	 */
	private String mTitle;
	
	public HandleWebTargetReciever(LastActivityFoundCallback last, Context ctx) {
		mLastActivity = last;
		mContext = ctx;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String target;
		
		boolean default_browser;
		// With a bundle, its "href" is the target and default_browser is forced to false, so the
		// link opens in WebViewActivity unless it is a market link.
		final Bundle bb = intent.getBundleExtra("bundle");
		if (bb != null) {
			default_browser = false;
			target = bb.getString("href");
		} else {
			default_browser = intent.getBooleanExtra("default_browser", true);
			target = intent.getStringExtra("target");
		}
		
		mTitle = intent.getStringExtra(Intent.EXTRA_TITLE);
		
		if (!TextUtils.isEmpty(target)) {
			Uri uri = Uri.parse(target);
			if (uri != null) {
				final String scheme = uri.getScheme();
				if (scheme != null && scheme.equals(MARKET_SCHEME)) {
					final Intent market = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(market);
				} else if (default_browser) {
					openInBrowser(uri);
				} else {
					openInWebViewActivity(uri, intent);
				}
			}
		}
	}

	protected void openInBrowser(Uri uri) {
		final Intent browse = new Intent(Intent.ACTION_VIEW, uri).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_FROM_BACKGROUND);
		final Activity last_activity = mLastActivity.getLastStartedActivity();
		if (last_activity != null) {
			// The intent is pinned to the first resolved activity. If nothing resolves, the stock
			// browser class is set, and startActivity's retry clears it if that class is missing.
			List<ResolveInfo> list = last_activity.getPackageManager().queryIntentActivities(browse, 0);
			if (list.size() > 0) {
				final ActivityInfo ai = list.get(0).activityInfo;
				browse.setClassName(ai.packageName, ai.name);
			} else {
				browse.setClassName(DEFAULT_BROWSER_PACKAGE, DEFAULT_BROWSER_CLASS); 
			}
		}
		
		startActivity(browse);
	}
	
	protected void openInWebViewActivity(Uri uri, Intent intent) {
		// Copying the incoming intent carries its extras, including any bundle, through to
		// WebViewActivity.
		final Intent web = new Intent(intent);
		web.setClass(mContext, WebViewActivity.class);
		web.setData(uri);
		web.putExtra(Intent.EXTRA_TITLE, mTitle);
		
		startActivity(web);
	}
	
	private void startActivity(Intent intent) {
		final Activity last_activity = mLastActivity.getLastStartedActivity();
		if (last_activity != null) {
			try {
				last_activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				try {
					intent.setComponent(null);
					last_activity.startActivity(intent);
				} catch (Exception ee) {
				}
			} catch (Exception e) {
			}
		}
	}
}
