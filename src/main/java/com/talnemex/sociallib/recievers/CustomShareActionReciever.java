/*
 * Starts a share intent, carried in EXTRA_INTENT with its target package in EXTRA_TEXT, from the
 * most recently started activity. The Facebook app's package is redirected to ShareActivity, any
 * other value limits the intent to that package, and nothing happens without both an activity and
 * an intent.
 */
package com.talnemex.sociallib.recievers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talnemex.baselib.app.LastActivityFoundCallback;
import com.talnemex.sociallib.facebook.ShareActivity;

public class CustomShareActionReciever extends BroadcastReceiver {

    private final LastActivityFoundCallback mLastActivity;

    public CustomShareActionReciever(LastActivityFoundCallback lastActivity) {
        mLastActivity = lastActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Starting from an activity rather than the receiver's context keeps the launch in that
        // activity's task.
        final Activity activity = mLastActivity.getLastStartedActivity();

        final Intent shareIntent = (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
        final String packageName = intent.getStringExtra(Intent.EXTRA_TEXT);

        if (activity != null && shareIntent != null) {
            if ("com.facebook.katana".equals(packageName)) {
                shareIntent.setClass(context, ShareActivity.class);
            } else {
                shareIntent.setPackage(packageName);
            }

            activity.startActivity(shareIntent);
        }
    }
}
