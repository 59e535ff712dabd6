/*
 * Receives broadcasts carrying the account bundle, caches it with its receipt time and passes it
 * to ApplicationInit. Unless the broadcast is tagged as cached, it then forwards any "actions"
 * list through a synchronous local broadcast. If a receiver of that broadcast reports an activity
 * launch, the incoming broadcast is aborted or its action cleared. The most recently constructed
 * instance is reachable statically.
 */
package com.talnemex.app.recievers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.talnemex.app.ApplicationInit;
import com.talnemex.baselib.parcelables.Action;
import com.talnemex.utils.LogTv;

import java.util.ArrayList;

public class AccountCacher extends BaseSendUrlReciever {
	private static final String TAG = "ActionsHandler";

	private static final String INTENT_KEY_TAG = "intentTag";
	private static final String INTENT_FILTER_ACTION = ".handle_action";
	private static final String INTENT_TAG_VALUE_CACHED = "cached";
	private static final String KEY_ACTIONS = "actions";

	private static AccountCacher mInstance;

	private final LocalBroadcastManager mLocal;
	private final IntentFilter mActionHandler;
	private Bundle mCachedAccount;
	private long mLastUpdateTime;

	public AccountCacher(Context ctx, String category) {
		super(ctx);
		// Each new instance replaces the one that getInstance returns.
		mInstance = this;
		mActionHandler = new IntentFilter(INTENT_FILTER_ACTION);
		mActionHandler.setPriority(100);
		mActionHandler.addCategory(category);
		mLocal = LocalBroadcastManager.getInstance(ctx);
	}

	public static AccountCacher getInstance() {
		return mInstance;
	}

	public Bundle getCachedAccount() {
		return mCachedAccount;
	}

	public Bundle getCachedAccountSafe() {
		// Returns a fresh empty bundle when nothing is cached; that bundle is not stored.
		return (mCachedAccount == null ? new Bundle() : mCachedAccount);
	}

	public synchronized Bundle getChannelIds() {

		if (mCachedAccount != null) {
			Bundle hash = mCachedAccount.getBundle("chHash");
			if (hash != null)
				return new Bundle(hash);
		}
		return null;
	}

	public boolean wasAccountUpdatedSince(long time) {
		// mLastUpdateTime stays 0 until a bundle arrives, so before then this is false for any
		// non-negative time.
		return mLastUpdateTime > time;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null)
			return;
		LogTv.d(TAG, "Account actions handler: " + intent.getAction());
		Bundle bb = intent.getBundleExtra(INTENT_KEY_BUNDLE);
		if (bb != null) {
			mLastUpdateTime = System.currentTimeMillis();
			ApplicationInit.setAccount(bb);
			mCachedAccount = bb;
			String tag = intent.getStringExtra(INTENT_KEY_TAG);
			if (!(INTENT_TAG_VALUE_CACHED.equals(tag))) {
				if (handleActions(bb)) {
					// An ordered broadcast is stopped before lower-priority receivers see it; for
					// a normal broadcast the action is blanked instead.
					if (isOrderedBroadcast()) {
						abortBroadcast();
					} else {
						intent.setAction("");
					}
				}
			}
		}
	}

	private boolean handleActions(Bundle bb) {
		ArrayList<Action> actions = bb.getParcelableArrayList(KEY_ACTIONS);
		if (actions != null && actions.size() != 0) {
			Intent action = new Intent(INTENT_FILTER_ACTION);
			action.putParcelableArrayListExtra(KEY_ACTIONS, actions);
			// sendBroadcastSync runs matching receivers before it returns, so the flag
			// ActionHandler writes onto the intent it receives can be read back below.
			mLocal.sendBroadcastSync(action);
			return action.getBooleanExtra(
					ActionHandler.OUT_KEY_NEW_ACTIVITY_LAUNCH, false);
		}
		return false;
	}
}
