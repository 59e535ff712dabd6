/*
 * When its broadcast arrives, registers a LastActivityFoundCallback on the application's activity
 * lifecycle and a CustomShareActionReciever holding that tracker on the local broadcast manager
 * for action ".custom_share", so share requests start from the most recently started activity.
 * Each received broadcast registers another such pair.
 */
package com.talnemex.sociallib.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.app.LastActivityFoundCallback;
import com.talnemex.sociallib.recievers.CustomShareActionReciever;

public class SocialLibInit extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final LastActivityFoundCallback lastActivity = new LastActivityFoundCallback();
        final ApplicationBase app = ApplicationBase.getInstance();
        app.registerActivityLifecycleCallbacks(lastActivity);

        BroadcastReceiver customShare = new CustomShareActionReciever(lastActivity);

        app.getLocalBroadcastManager()
                .registerReceiver(customShare, new IntentFilter(".custom_share"));
    }
}
