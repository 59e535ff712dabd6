/*
 * Handles install-referrer broadcasts: a non-empty "referrer" extra is saved in preferences under
 * playStoreCompaign, a copy of the whole intent goes to Analytics.sendCompaign, and the value is
 * logged.
 */
package com.talnemex.baselib.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.talnemex.app.Analytics;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;

public class CompaignReciever extends BroadcastReceiver {

    public static final String KEY_EXTRA_CATEGORY = "cat";
    public static final String KEY_EXTRA_ACTION = "act";
    private static final String TAG = "CompaignReciever";
    private static final String PLAY_COMPAIGN = "playStoreCompaign";
    private static final String  COMPAIGN_KEY = "referrer";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // The copy is made before anything else, so analytics gets the extras exactly as they were
        // delivered.
        Intent analytisIntent = new Intent(intent);
        String compaign = intent.getStringExtra(COMPAIGN_KEY);
        // A missing or empty referrer leaves any earlier saved value in place, but analytics is
        // still called.
        if(!TextUtils.isEmpty(compaign)) {
            PreferenceUtil.setString(PLAY_COMPAIGN, compaign);
        }
        Analytics.sendCompaign(context, analytisIntent);
        LogTv.d(TAG, "refferer compaign: '" + compaign + "'");
    }
}
