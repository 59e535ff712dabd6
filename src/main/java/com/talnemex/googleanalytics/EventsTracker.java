/*
 * Forwards a local broadcast as one Google Analytics event hit, taking category, action and label
 * strings and a long value from the intent extras named by the constants. Nothing is sent when
 * TvTracker has no tracker, and a missing value extra counts as 0.
 */
package com.talnemex.googleanalytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class EventsTracker extends BroadcastReceiver {
    public static final String KEY_EXTRA_CATEGORY = "cat";
    public static final String KEY_EXTRA_ACTION = "act";
    public static final String KEY_EXTRA_LABEL = "labl";
    /**
     * The value must be put as a long, since getLongExtra gives the default 0 for an int or string
     * stored under "val".
     */
    public static final String KEY_EXTRA_VALUE = "val";

    @Override
    public void onReceive(Context context, Intent intent) {
        Tracker tracker = TvTracker.getTracker();
        if (tracker != null) {

            /*
             * Build and send an Event.
             */
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(intent.getStringExtra(KEY_EXTRA_CATEGORY))
                    .setValue(intent.getLongExtra(KEY_EXTRA_VALUE, 0))
                    .setAction(intent.getStringExtra(KEY_EXTRA_ACTION))
                    .setLabel(intent.getStringExtra(KEY_EXTRA_LABEL))
                            .build()
            );
        }
    }
}
