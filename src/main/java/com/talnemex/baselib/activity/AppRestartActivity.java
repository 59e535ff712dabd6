/*
 * Restarts in two hops. doRestart starts this activity in a new, cleared task and finishes the
 * caller. This activity then starts the package's launch intent in another cleared task and
 * finishes itself.
 */
package com.talnemex.baselib.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Restarts the app's screens: clears the task and starts the launcher activity again, so that
 * settings such as the language apply everywhere.
 */
public class AppRestartActivity extends Activity {

	public static void doRestart(Activity activity) {
		final Intent intent = new Intent(activity, AppRestartActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		// If the package has no launch activity, this screen only finishes and nothing new is
		// started.
		if (launch != null) {
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(launch);
		}
		finish();
	}
}
