/*
 * Restarts the app by scheduling its launch intent about 100 ms ahead with AlarmManager and then
 * ending the process with System.exit(0). If the package manager or launch intent is missing, it
 * returns without scheduling or exiting.
 */
package com.talnemex.utils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

@SuppressLint("NewApi")
public class RestartHelper {
	
	public static void restartApp(Context c) {
		// this code should restart application
		PackageManager pm = c.getPackageManager();
		if (pm == null) {
			return;
		}
		
		Intent mStartActivity = pm.getLaunchIntentForPackage(c.getPackageName());
		
		if (mStartActivity == null) {
			return;
		}
		
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// A fixed request code with FLAG_CANCEL_CURRENT makes a repeat call replace the earlier
		// pending intent.
		int mPendingIntentId = 223344;
		PendingIntent mPendingIntent = PendingIntent.getActivity(c, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mgr.setExact(1, System.currentTimeMillis() + 100, mPendingIntent);
		} else {
			mgr.set(1, System.currentTimeMillis() + 100, mPendingIntent);
		}
		System.exit(0);
		
	}
}
