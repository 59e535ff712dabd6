/*
 * On each broadcast, registers an ActivityEventsTracker as the application's activity lifecycle
 * callbacks, so push handling follows activity resumes and pauses, but only when a push sender id
 * resource is set.
 */
package com.norvolin.tv.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.talnemex.baselib.app.ApplicationBase;

public class LibraryInit extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ApplicationBase tvApp = ApplicationBase
				.getInstance();
		// An empty sender id skips the tracker entirely, so neither GCM registration nor the local
		// push receiver is ever set up.
		if (!TextUtils.isEmpty(tvApp.getResources().getString(
				R.string.push_sender_id))) {
			ActivityEventsTracker gcm_initiator = new ActivityEventsTracker(context);
			tvApp.registerActivityLifecycleCallbacks(gcm_initiator);
		}
	}

}
