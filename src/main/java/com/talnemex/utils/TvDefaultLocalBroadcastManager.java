/*
 * Implements TvLocalBroadcastManager as a process-wide singleton that delegates to the support
 * library's LocalBroadcastManager, so broadcasts stay within the app.
 */
package com.talnemex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

public class TvDefaultLocalBroadcastManager implements TvLocalBroadcastManager {

	private static final Object mLock = new Object();
	private static TvLocalBroadcastManager mInstance;

	private LocalBroadcastManager broadcastManager;

	private TvDefaultLocalBroadcastManager(Context applicationContext) {
		broadcastManager = LocalBroadcastManager.getInstance(applicationContext);
	}

	public static TvLocalBroadcastManager getInstance(Context ctx) {
		synchronized (mLock) {
			// Built once under mLock from the application context, so the singleton does not hold
			// on to the caller's Activity.
			if (mInstance == null) mInstance = new TvDefaultLocalBroadcastManager(ctx.getApplicationContext());
			return mInstance;
		}
	}

	@Override
	public void sendBroadcast(Intent intent) {
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void registerReceiver(BroadcastReceiver reciever, IntentFilter filter, int priority) {
		// The priority is dropped, because LocalBroadcastManager registration takes no priority
		// argument.
		registerReceiver(reciever, filter);
	}

	@Override
	public void registerReceiver(BroadcastReceiver reciever, IntentFilter filter) {
		broadcastManager.registerReceiver(reciever, filter);
	}

	@Override
	public void unregisterReceiver(BroadcastReceiver reciever) {
		broadcastManager.unregisterReceiver(reciever);
	}

	@Override
	public void unregisterReceiver(List<BroadcastReceiver> recs) {
		// Unregisters each receiver in list order through the single-receiver method.
		for (BroadcastReceiver broadcastReceiver: recs)
			unregisterReceiver(broadcastReceiver);
	}

}
