/*
 * Works out whether the app is in the foreground or background by counting resumed minus paused
 * activities. When the count falls to zero, it records the time and schedules a delayed background
 * switch. A resume within that window cancels the switch and is treated as a recreation. A resume
 * after the switch returns to the foreground, posts the queued tasks and calls onForeground. All
 * callbacks and tasks run on the handler of the constructing thread.
 */
package com.talnemex.baselib.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.talnemex.utils.LogTv;

import java.util.ArrayList;

/**
 * Application Activity lifecycle implementation to handle it`s state on foreground/
 * background transition.
 */
public class ForegroundBackgroundSwitchCallback extends AbstractActivityLifecycleCallbacks {

	private final static String TAG = "ForegroundBackgroundSwitchCallback";

	private final static int MIN_TIME_TO_RESTART_MANUALLY = 1500;

	/**
	 * Activities counter - when counter becomes zero - application
	 * goes into the background
	 */
	private int mLaunchedActivityCount = 0;

	/**
	 * Application background state (false by default).
	 */
	private volatile boolean mInBackground = false;

	/**
	 * Time in millis when last activity is paused
	 */
	private long stoppedTime = -1;

	private Handler mHandler;

	private ArrayList<Runnable> mForegroundTasks;

	public ForegroundBackgroundSwitchCallback(Context context) {
		mLaunchedActivityCount = 0;
		// Handler() binds to the looper of the thread that builds this object, so it must be
		// created on a looper thread.
		mHandler = new Handler();
		mForegroundTasks = new ArrayList<Runnable>();
	}

	@Override
	public void onActivityResumed(final Activity activity) {
		mLaunchedActivityCount++;
		// stoppedTime starts at -1, so the first resume is never a recreation. Example: pause at
		// 10000 ms and resume at 11200 gives 1200 ≤ 1500, so this counts as a recreation and the
		// pending switch is cancelled. A resume at 12000 comes after the switch ran at 11501, so
		// onForeground fires.
		boolean isActivityRecreated = System.currentTimeMillis() - stoppedTime <= MIN_TIME_TO_RESTART_MANUALLY;
		LogTv.d(TAG, "Activity onResumed ", activity.getClass(), " ", mLaunchedActivityCount);

		if (mInBackground && !isActivityRecreated) {
			setForegroundState();
			onForeground(activity);
		} else if (isActivityRecreated) {
			mHandler.removeCallbacks(mBackgroundRunnable);
			setForegroundState();
		}
	}


	@Override
	public void onActivityPaused(Activity activity) {
		mLaunchedActivityCount--;
		LogTv.d(TAG, "Activity onPaused " + activity.getClass() + " " + mLaunchedActivityCount);
		if (mLaunchedActivityCount <= 0) {
			stoppedTime = System.currentTimeMillis();

			// The extra millisecond keeps the switch strictly after the recreation window, so any
			// resume counted as a recreation still finds it pending.
			mHandler.postDelayed(mBackgroundRunnable, MIN_TIME_TO_RESTART_MANUALLY + 1);
		}
	}

	public void onForeground(Activity activity) {
		// on application has shown from background
	}

	public void onBackground() {
		// on application went to background
	}

	public boolean isInBackground() {
		return mInBackground;
	}

	/**
	 * Tasks are not run now. They wait for the next change from background to foreground,
	 * including while the app is currently in the foreground.
	 */
	public void enqueueTaskInBackground(Runnable task) {
		if (task != null) {
			mForegroundTasks.add(task);
		}
	}

	private void setBackgroundState() {
		if (!mInBackground) {
			LogTv.d(TAG, "onBackground ");
			mInBackground = true;
		}
	}

	private void setForegroundState() {
		if (mInBackground) {
			LogTv.d(TAG, "onForeground ");
			mInBackground = false;

			handleForegroundTasks();
		}
	}

	private Runnable mBackgroundRunnable = new Runnable() {
		@Override
		public void run() {
			setBackgroundState();
			onBackground();
		}
	};

	private void handleForegroundTasks() {
		// Takes a snapshot and clears the queue first, so tasks added while the posted ones run
		// wait for the next foreground change.
		final Object[] tasks = mForegroundTasks.toArray();
		mForegroundTasks.clear();
		for (Object task : tasks) {
			mHandler.post((Runnable) task);
		}
	}
}
