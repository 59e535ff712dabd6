/*
 * Runs an in-process broadcast dispatcher shared as one instance. A receiver is registered by
 * storing its IntentFilter in mRecievers and adding it, under the filter's priority, to a
 * HashPriority bucket in mActions for each action the filter lists. sendBroadcast calls receivers
 * with priority 1 or more on the caller's thread. It then hands the lower-priority ones to a
 * three-thread pool, where each receiver gets its own unparcelled copy of the intent. Register,
 * unregister and send all lock the instance, so the two maps only change under that lock.
 */
package com.talnemex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TvOrderedLocalBroadcastManager implements TvLocalBroadcastManager {
	private static final int INIT_CAPACITY = 64;
	private static final Object mLock = new Object();
	private static TvLocalBroadcastManager mInstance;

	private final Context mContext;
	/**
	 * Action string to its receivers, kept in buckets by priority; buckets are created on first
	 * registration and stay even after they empty.
	 */
	private final HashMap<String, HashPriority<BroadcastReceiver>> mActions = new HashMap<String, HashPriority<BroadcastReceiver>>(INIT_CAPACITY);
	/**
	 * Receiver to the record of its filter, so unregistering can find every action and the
	 * priority it was stored under.
	 */
	private final HashMap<BroadcastReceiver, RecieverRecord> mRecievers = new HashMap<BroadcastReceiver, RecieverRecord>(INIT_CAPACITY);
	private final ExecutorService mExecutor;

	private TvOrderedLocalBroadcastManager(final Context ctx) {
		mContext = ctx.getApplicationContext();
		// Three workers mean asynchronous batches from separate sendBroadcast calls may run at the
		// same time, with no order between them.
		mExecutor = Executors.newFixedThreadPool(3);
	}

	/**
	 * Only the first call's context is used; later calls return the same instance and ignore their
	 * argument.
	 */
	public static TvLocalBroadcastManager getInstance(final Context ctx) {
		synchronized (mLock) {
			if (mInstance == null) {
				mInstance = new TvOrderedLocalBroadcastManager(ctx.getApplicationContext());
			}

			return mInstance;
		}
	}

	@Override
	public synchronized void sendBroadcast(final Intent intent) {
		final String action = intent.getAction();

		final HashPriority<BroadcastReceiver> records = mActions.get(action);
		if (records != null && records.getSize() > 0) {
			// receivers with priority >= 1 are called synchronously, the rest on the executor
			final List<BroadcastReceiver> sync = records.getHigherAndEqual(1);

			// The list is walked from its last element down. A receiver that aborts stops both the
			// remaining synchronous receivers and the whole asynchronous batch.
			for (int i = sync.size() - 1; i >= 0; i--) {
				BroadcastReceiver rec = sync.get(i);
				rec.onReceive(mContext, intent);
				if (isBroadcastAborted(intent))
					return;
			}

			List<BroadcastReceiver> async = records.getLower(1);

			if (!async.isEmpty()) {
				// The task keeps the caller's Intent object; it is parcelled only when the task
				// runs, not here.
				final PendingTask task = new PendingTask(intent, mContext, async);
				postTask(task);
			}
		}
	}

	@Override
	public synchronized void registerReceiver(final BroadcastReceiver reciever, final IntentFilter filter,
										 final int priority) {
		// Writes the priority into the caller's filter, because registration and unregistration
		// both read it back from there.
		filter.setPriority(priority);
		registerReceiver(reciever, filter);
	}

	@Override
	public synchronized void registerReceiver(final BroadcastReceiver reciever, final IntentFilter filter) {
		// Registering a receiver again first removes it from every action of its old filter, so it
		// never sits in two buckets.
		if (mRecievers.containsKey(reciever)) {
			unregisterReceiver(reciever);
		}

		final RecieverRecord rec = new RecieverRecord(filter, reciever);
		mRecievers.put(reciever, rec);

		final int l = filter.countActions();

		for (int i = 0; i < l; i++) {
			final String action = filter.getAction(i);
			HashPriority<BroadcastReceiver> recs = mActions.get(action);

			if (recs == null) {
				recs = new HashPriority<BroadcastReceiver>(-20, 20);
				mActions.put(action, recs);
			}

			// A filter left at its default priority of 0 lands below 1, so its receiver is only
			// ever called on the executor.
			recs.put(filter.getPriority(), reciever);
		}
	}

	@Override
	public synchronized void unregisterReceiver(final BroadcastReceiver reciever) {
		// A receiver that was never registered is ignored.
		final RecieverRecord rec = mRecievers.remove(reciever);
		if (rec != null) {
			final IntentFilter filter = rec.filter;
			int i = filter.countActions() - 1;
			// Removal has to use the same priority as the put in registerReceiver, which is why
			// the stored filter object itself is kept.
			int pr =  filter.getPriority();

			for (; i >= 0; i--) {
				final HashPriority<BroadcastReceiver> hash = mActions.get(filter.getAction(i));

				if (hash != null) {
					hash.remove(pr, reciever);
				}
			}
		}
	}

	@Override
	public void unregisterReceiver(final List<BroadcastReceiver> recs) {
		for (BroadcastReceiver rec : recs)
			unregisterReceiver(rec);
	}

	/**
	 * Aborts by clearing the intent's action; the dispatch loops check this after each receiver.
	 */
	public static void setBroadcastAborted(final BroadcastReceiver rec, final Intent intent) {
		intent.setAction("");
	}

	private static boolean isBroadcastAborted(Intent intent) {
		return TextUtils.isEmpty(intent.getAction());
	}

	private void postTask(final PendingTask task) {
		mExecutor.submit(task);
	}

	private final static class RecieverRecord {
		final IntentFilter filter;
		BroadcastReceiver reciever;

		public RecieverRecord(final IntentFilter filter, final BroadcastReceiver reciever) {
			this.filter = filter;
			this.reciever = reciever;
		}
	}

	private final static class PendingTask implements Runnable {
		private final Intent intent;
		private final Context ctx;
		private final List<BroadcastReceiver> recievers;

		public PendingTask(final Intent intent, final Context ctx, final List<BroadcastReceiver> recievers) {
			super();
			this.intent = intent;
			this.ctx = ctx;
			this.recievers = recievers;
		}

		@Override
		public void run() {
			Parcel pp = null;
			try {
				// The intent is written once. Each receiver then reads from position 0 a fresh
				// copy, so changes one receiver makes to its copy do not reach the next. The one
				// exception is an emptied action, which ends the loop.
				pp = Parcel.obtain();
				pp.setDataPosition(0);
				intent.writeToParcel(pp, 0);

				for (int i = recievers.size() - 1; i >= 0; i--) {
					final BroadcastReceiver rec = recievers.get(i);
					pp.setDataPosition(0);
					Intent locIntent = Intent.CREATOR.createFromParcel(pp);
					// Lets extras holding app-defined Parcelables be read back from the copy.
					locIntent.setExtrasClassLoader(ParcelUtil.mBundleClassLoader);
					try {
						rec.onReceive(ctx, locIntent);
						if (TvOrderedLocalBroadcastManager.isBroadcastAborted(locIntent))
							break;
					} catch (Exception e) {
						// A failing receiver is logged and the rest still run.
						LogTv.e(this, e);
					}
				}
			} finally {
				// The Parcel goes back to its pool even when unparcelling throws.
				if (pp != null)
				pp.recycle();
			}
		}
	}
}
