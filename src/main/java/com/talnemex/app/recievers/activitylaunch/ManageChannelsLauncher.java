/*
 * A receiver that, on any broadcast, asks the base launcher to start TvChannelsActivity and hands
 * it the received intent.
 */
package com.talnemex.app.recievers.activitylaunch;

import android.content.Context;
import android.content.Intent;

import com.talnemex.app.TvChannelsActivity;
import com.talnemex.baselib.app.LastActivityFoundCallback;
import com.talnemex.baselib.recievers.launchers.BaseRecieverLaunchActivity;

public class ManageChannelsLauncher extends BaseRecieverLaunchActivity {

    public ManageChannelsLauncher(LastActivityFoundCallback last) {
        super(last);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        launchActivity(TvChannelsActivity.class, intent);
    }
}
