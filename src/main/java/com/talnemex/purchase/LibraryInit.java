/*
 * A receiver that, on any action other than the purchase one, registers itself with the
 * application for that action. On the purchase action it starts PurchaseActivity with the nested
 * intent carried in the extra.
 */
package com.talnemex.purchase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.prefs.PreferenceRestoreSubcribtions;

/**
 * The purchase library's init receiver: at start it registers itself for the purchase broadcast
 * (the market's in-app payment, the settings' restore), and starts PurchaseActivity with the
 * intent that the broadcast brings.
 */
public class LibraryInit extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (PreferenceRestoreSubcribtions.IF_START_PURCHASE.equals(intent.getAction())) {
			final Intent purchase = intent.getParcelableExtra(PreferenceRestoreSubcribtions.INTENT_PURCHASE_INTENT);
			purchase.setClass(context, PurchaseActivity.class);
			// NEW_TASK is needed because the context here is not an activity.
			purchase.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(purchase);
		} else {
			ApplicationBase.getInstance().registerReceiver(this, new IntentFilter(PreferenceRestoreSubcribtions.IF_START_PURCHASE));
		}
	}
}
