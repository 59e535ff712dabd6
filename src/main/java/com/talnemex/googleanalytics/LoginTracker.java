/*
 * Rebuilds the analytics tracker for a new user whenever this broadcast arrives, taking the user
 * id from the "user_id" extra.
 */
package com.talnemex.googleanalytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talnemex.utils.LogTv;

public class LoginTracker extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String userId = intent.getStringExtra("user_id");
		LogTv.d(this, "onReceive(): new userId ", userId);
		TvTracker.recreateInstance(userId);
	}

}
