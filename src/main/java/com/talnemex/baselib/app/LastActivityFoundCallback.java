/*
 * Tracks the most recent activity to be created, started or resumed, and the time of that event;
 * each of the three callbacks overwrites both values.
 */
package com.talnemex.baselib.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talnemex.utils.ParcelUtil;

public class LastActivityFoundCallback extends AbstractActivityLifecycleCallbacks {

	private Activity mActivity;
	/**
	 * Stays -1 until the first lifecycle callback arrives.
	 */
	private long mLastActivityCreateTime = -1;

	public LastActivityFoundCallback() {
	}

	public Activity getLastStartedActivity() {
		return mActivity;
	}

	public Intent getLastStartedActivityIntent() {
		// Returns an empty Intent, never null, before any activity has been seen.
		return mActivity == null ? new Intent() : mActivity.getIntent();
	}

	public long getLastActivityCreatedTime() {
		return mLastActivityCreateTime;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		ParcelUtil.setClassLoader(activity.getClassLoader());
		mLastActivityCreateTime = System.currentTimeMillis();
		mActivity = activity;
	}


	@Override
	public void onActivityStarted(Activity activity) {
		mLastActivityCreateTime = System.currentTimeMillis();
		mActivity = activity;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		mLastActivityCreateTime = System.currentTimeMillis();
		mActivity = activity;
	}
}
