/*
 * A receiver that, on any broadcast, has the base launcher start the activity named by the string
 * "market" and passes the received intent along.
 */
package com.talnemex.app.recievers.activitylaunch;

import android.content.Context;
import android.content.Intent;

import com.talnemex.app.recievers.AccountCacher;
import com.talnemex.baselib.app.LastActivityFoundCallback;
import com.talnemex.baselib.recievers.launchers.BaseRecieverLaunchActivity;

public class MarketActivityLauncher extends BaseRecieverLaunchActivity {
    private final AccountCacher mAccount;

    public MarketActivityLauncher(LastActivityFoundCallback last, AccountCacher account) {
        super(last);
        mAccount = account;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        launchActivity("market", intent);
    }
}
