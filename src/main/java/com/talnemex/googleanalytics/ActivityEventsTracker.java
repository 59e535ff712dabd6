/*
 * Reports each activity start and stop to Google Analytics and stamps the shared tracker with the
 * app version, which is read once when the object is built. Both callbacks do nothing when
 * TvTracker.getTracker() returns null, which happens when the app has no "analytics" xml resource.
 * A stop also sends queued hits at once, so hits go out as each screen is left.
 */
package com.talnemex.googleanalytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.talnemex.baselib.app.AbstractActivityLifecycleCallbacks;
import com.talnemex.utils.LogTv;

public class ActivityEventsTracker extends AbstractActivityLifecycleCallbacks {
    private static final String TAG = "ActivityEventsTracker";

    final private String mAppVersion;

    public ActivityEventsTracker(Context context) {
        String appVer = null;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Example: versionName "2.1" and versionCode 34 give "2.1(34)". If the package lookup
            // throws, the version stays null and that null is still set on the tracker in each
            // callback.
            appVer = pi.versionName + "(" + pi.versionCode + ")";
        } catch (Exception e) {
            LogTv.e(this, e);
        }
        mAppVersion = appVer;
        LogTv.d(TAG, "ver " + mAppVersion);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Tracker tracker = TvTracker.getTracker();
        if (tracker != null) {
            tracker.setAppVersion(mAppVersion);
            GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Tracker tracker = TvTracker.getTracker();
        if (tracker != null) {
            tracker.setAppVersion(mAppVersion);
            GoogleAnalytics anal = GoogleAnalytics.getInstance(activity);
            anal.reportActivityStop(activity);

            /*
             * send all hits immediately only when activity stops
             */
            anal.dispatchLocalHits();
        }
    }
}
