/*
 * Sends a screen-view hit named by the fragment of the intent's data URI, so a URI ending in
 * "#Home" names the screen "Home". The name is set on the shared tracker, so later hits from that
 * tracker carry it too.
 */
package com.talnemex.googleanalytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ShowViewTracker extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Tracker tracker = TvTracker.getTracker();
        if(tracker != null)
        {
            Uri uri = intent.getData();
            String screen = uri.getFragment();

            tracker.setScreenName(screen);
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }
}
