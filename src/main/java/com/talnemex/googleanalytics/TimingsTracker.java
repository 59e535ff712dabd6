/*
 * Forwards a local broadcast as one Google Analytics timing hit, using the same extra keys as
 * EventsTracker. The "act" extra fills the timing variable rather than an action, and "val" is the
 * timing as a long, 0 if absent. Nothing is sent when TvTracker has no tracker.
 */
package com.talnemex.googleanalytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class TimingsTracker extends BroadcastReceiver
{
    public static final String KEY_EXTRA_CATEGORY = "cat";
    public static final String KEY_EXTRA_ACTION = "act";
    public static final String KEY_EXTRA_LABEL = "labl";
    public static final String KEY_EXTRA_VALUE = "val";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Tracker tracker = TvTracker.getTracker();
        if(tracker != null)
        {
            /*
             * build and send Timing
             */
            tracker.send(
                    new HitBuilders.TimingBuilder()
					.setCategory(intent.getStringExtra(KEY_EXTRA_CATEGORY))
					.setValue(intent.getLongExtra(KEY_EXTRA_VALUE, 0))
					.setVariable(intent.getStringExtra(KEY_EXTRA_ACTION))
					.setLabel(intent.getStringExtra(KEY_EXTRA_LABEL))
					.build()
            );
        }
    }
}
