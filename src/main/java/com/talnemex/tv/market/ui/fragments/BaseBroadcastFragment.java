/*
 * Keeps a list of local broadcast receivers with their filters, and registers them with
 * LocalBroadcastManager only while the fragment is resumed. Subclasses add and drop entries
 * through registerLocalReciever and unregisterLocalReciever. onPause unregisters every entry and
 * onResume registers them again, so the list lasts across pause cycles. mLocalBroadcast is set in
 * onAttach, so send needs an attached fragment.
 */
package com.talnemex.tv.market.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.talnemex.baselib.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseBroadcastFragment extends BaseFragment {
	/**
	 * Receivers the subclass asked for. Entries stay here while paused so onResume can register
	 * them again; adding the same receiver twice gives two entries.
	 */
	private final List<BroadcastAction> mActions = new ArrayList<>();

	private static class BroadcastAction {
		public final IntentFilter mFilter;
		public final BroadcastReceiver mReciever;

		public BroadcastAction(IntentFilter filter, BroadcastReceiver reciever) {
			mFilter = filter;
			mReciever = reciever;
		}

		/**
		 * Hashing and equality use only the receiver and ignore the filter, so a lookup key built
		 * with a null filter still matches the stored entry.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((mReciever == null) ? 0 : mReciever.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof BroadcastAction))
				return false;
			BroadcastAction other = (BroadcastAction) obj;
			if (mReciever == null) {
				if (other.mReciever != null)
					return false;
			} else if (!mReciever.equals(other.mReciever))
				return false;
			return true;
		}
	}

	protected LocalBroadcastManager mLocalBroadcast;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mLocalBroadcast = LocalBroadcastManager.getInstance(activity);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		// Only unregisters; the list is kept, so the same receivers come back on the next
		// onResume.
		for(BroadcastAction act : mActions) {
			mLocalBroadcast.unregisterReceiver(act.mReciever);
		}
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		for(BroadcastAction act : mActions) {
			mLocalBroadcast.registerReceiver(act.mReciever, act.mFilter);
		}
	}

	protected void send(Bundle intentExtras) {
		if (intentExtras != null) {
			Intent intent = new Intent(".page_send_url");
			intent.putExtras(intentExtras);
			mLocalBroadcast.sendBroadcast(intent);
		}
	}

	protected void unregisterLocalReciever(BroadcastReceiver reciever) {
		if (reciever != null) {
			// The filter can be null here because equals compares only receivers; remove drops the
			// first matching entry.
			BroadcastAction act = new BroadcastAction(null, reciever);

			mActions.remove(act);
			mLocalBroadcast.unregisterReceiver(reciever);
		}
	}

	protected void registerLocalReciever(IntentFilter filter, BroadcastReceiver reciever) {
		BroadcastAction act = new BroadcastAction(filter, reciever);

		mActions.add(act);

		// When called before resume, such as from a constructor before attach, this only records
		// the entry; mLocalBroadcast is not touched until onResume.
		if (isResumed())
			mLocalBroadcast.registerReceiver(act.mReciever, act.mFilter);
	}
}
