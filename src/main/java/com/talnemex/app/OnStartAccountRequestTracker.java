/*
 * Lifecycle callback that sends a local broadcast asking for the account each time any activity
 * starts. Receivers registered for ApplicationInit.INTENT_FILTER_REQUEST_ACCOUNT do the actual
 * request.
 */
package com.talnemex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.talnemex.baselib.app.AbstractActivityLifecycleCallbacks;

/**
 * Asks for a fresh account each time an activity of the app starts.
 */
public class OnStartAccountRequestTracker extends AbstractActivityLifecycleCallbacks {
	private final Context mContext;

	public OnStartAccountRequestTracker(Context context) {
		mContext = context;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// This fires on every start, including a return from the background, so receivers may get
		// many requests in a row.
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ApplicationInit.INTENT_FILTER_REQUEST_ACCOUNT));
	}
}
