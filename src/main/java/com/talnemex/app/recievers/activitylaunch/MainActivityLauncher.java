/*
 * Resends each received intent as an ordered broadcast limited to this app's package. Before
 * sending, it sets the account-page action and the app-name category, the send time under
 * "creTime" and the cached account under "bundle".
 */
package com.talnemex.app.recievers.activitylaunch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talnemex.R;
import com.talnemex.app.recievers.AccountCacher;

public class MainActivityLauncher extends BroadcastReceiver {
    private static final String INTENT_ACTION_ACCOUNT = ".page_account";
    private final AccountCacher mAccCacher;
    private final Context mContext;
    private final String mCategory;

    public MainActivityLauncher(AccountCacher acc, Context ctx) {
        mAccCacher = acc;
        mContext = ctx;
        // Read once at construction.
        mCategory = ctx.getString(R.string.app_name);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setAction(INTENT_ACTION_ACCOUNT);
        intent.addCategory(mCategory);
        intent.putExtra("creTime", System.currentTimeMillis());
        intent.putExtra("bundle", mAccCacher.getCachedAccount());
        intent.setPackage(mContext.getPackageName());
        // The intent object that arrived is changed in place and then sent again.
        mContext.sendOrderedBroadcast(intent, null);
    }
}
