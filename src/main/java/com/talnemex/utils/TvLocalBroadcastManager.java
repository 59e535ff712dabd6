/*
 * Declares app-local broadcast sending and receiver registration with an optional priority, plus
 * priority constants bounded by MIN_PRIORITY and MAX_PRIORITY.
 */
package com.talnemex.utils;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;

public interface TvLocalBroadcastManager {
	int PRIORITY_SYNC_BORDER = 1;
	int MAX_PRIORITY = 20;
	int MIN_PRIORITY = -20;

	public void sendBroadcast(Intent intent);
	public void registerReceiver(BroadcastReceiver reciever, IntentFilter filter, int priority);

	public void unregisterReceiver(BroadcastReceiver reciever);

	void registerReceiver(BroadcastReceiver receiver, IntentFilter filter);
	void unregisterReceiver(List<BroadcastReceiver> recs);
}
