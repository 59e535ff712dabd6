/*
 * Sets up the base library's activity tracking and launcher receivers. A LastActivityFoundCallback
 * is registered for lifecycle events and stored on the application. It is then shared with three
 * launcher receivers, each listening on the local broadcast manager for one action. The tracker is
 * created first because every launcher is given it.
 */
package com.talnemex.baselib.app;

import android.content.IntentFilter;

import com.talnemex.baselib.recievers.launchers.MainLauncher;
import com.talnemex.baselib.recievers.launchers.RegistrationLauncher;
import com.talnemex.baselib.recievers.launchers.SettingsLauncher;
import com.talnemex.utils.TvLocalBroadcastManager;

public class BaseLibInit extends ApplicationInitBase<ApplicationBase> {
	@SuppressWarnings("unused")
	private static final String PKG = "" ;


	public static final String INTENT_ACTION_MAIN_LAUNCHER = ".main_launcher";
	public static final String INTENT_ACTION_ACTIVITY_SETTINGS = ".activity_set";
	public static final String INTENT_ACTION_ACTIVITY_REGISTRATION = ".activity_reg";

	public static final String INTENT_KEY_FORCE_LAUNCH = "forceLaunch";

	public static final String INTENT_KEY_TASK_CREATE_TIME = "creTime";


	@Override
	protected void init(ApplicationBase application) {
		final TvLocalBroadcastManager local = application.getLocalBroadcastManager();

		LastActivityFoundCallback lastActivityFoundCallback = new LastActivityFoundCallback();
		application.registerActivityLifecycleCallbacks(lastActivityFoundCallback);
		// The application keeps the same tracker instance that receives lifecycle events, so
		// others can query the last activity through it.
		application.mLastActivity = lastActivityFoundCallback;

		// These filters have no explicit priority and use the IntentFilter default.
		local.registerReceiver(
				new MainLauncher(application, lastActivityFoundCallback),
				new IntentFilter(INTENT_ACTION_MAIN_LAUNCHER));


		local.registerReceiver(
				new RegistrationLauncher(lastActivityFoundCallback),
				new IntentFilter(INTENT_ACTION_ACTIVITY_REGISTRATION));
		local.registerReceiver(
				new SettingsLauncher(lastActivityFoundCallback),
				new IntentFilter(INTENT_ACTION_ACTIVITY_SETTINGS));
	}
}
