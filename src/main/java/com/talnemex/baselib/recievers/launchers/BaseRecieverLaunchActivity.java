package com.talnemex.baselib.recievers.launchers;

import android.app.Activity;
import android.content.Intent;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.app.LastActivityFoundCallback;
import com.talnemex.baselib.recievers.BaseReciever;
import com.talnemex.utils.LogTv;

/**
 * Starts activities on top of the last started one, dropping requests older than its creation.
 */
public abstract class BaseRecieverLaunchActivity extends BaseReciever {
	/** key for time, when task was actually requested. 
	 * The launch happens only if it was requested after the last activity was created*/
	private static final String INTENT_KEY_TASK_REQUEST_TIME = "creTime";
	/**
	 * Intents without a request time are always treated as newer than the last activity.
	 */
	private static final long DEFAULT_TIME = Long.MAX_VALUE;
	/** pass this as extra parameter to your intent to launch regardless of request time*/
	private static final String INTENT_KEY_FORCE_LAUNCH = "forceLaunch";

	protected final LastActivityFoundCallback mLast;
	private final ApplicationBase mApp;

	public BaseRecieverLaunchActivity(LastActivityFoundCallback last) {
		this.mLast = last;
		this.mApp = ApplicationBase.getInstance();
	}

	protected void launchActivity(final Class<? extends Activity> act, final Intent intent) {
		final long reqTime = intent.getLongExtra(INTENT_KEY_TASK_REQUEST_TIME, DEFAULT_TIME);
		// Force launch skips the request-time check.
		final Boolean force = intent.getBooleanExtra(INTENT_KEY_FORCE_LAUNCH, false);

		long t = mLast.getLastActivityCreatedTime();
		Activity a = mLast.getLastStartedActivity();
		// True only when the request came strictly after the last activity was created.
		boolean wasCreatedAlready = reqTime>t;
		// Throws if there is no last started activity, because getClass is called on it here,
		// outside the try.
		LogTv.d(this, "try activity launch. Class - ", act.getCanonicalName(), ". Good to launch - ", wasCreatedAlready, " request time - ", reqTime, ". Last activity time - ", t, ". Lase activity- ", mLast.getLastStartedActivity().getClass().getCanonicalName());
		if (wasCreatedAlready || force){//or force launch
			try {
				intent.setClass(a, act);
				startActivity(a, intent);
			} catch (Throwable e) {
				// safety net - a failed launch is only logged
				LogTv.e(this, e);
			}
		}
	}

	protected void startActivity(Activity a, final Intent intent) {
		// Replaces all existing flags on the intent.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		a.startActivity(intent);
	}
	
	protected void launchActivity(final String tag, final Intent intent) {
		final Class<? extends Activity> cls = mApp.getActivityClass(tag);
		// Unknown tags are ignored without launching anything.
		if (cls!=null){
			launchActivity(mApp.getActivityClass(tag), intent);
		}
	}
}
