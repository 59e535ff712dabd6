/*
 * A preference whose click sends a purchase-request broadcast instead of opening a dialog. The
 * intent given through setIntent is copied, tagged with the product id "restore_subscriptions",
 * and wrapped in an IF_START_PURCHASE broadcast for a receiver elsewhere to act on.
 */
package com.talnemex.baselib.prefs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.talnemex.baselib.app.ApplicationBase;

public class PreferenceRestoreSubcribtions extends DialogPreference {

    public static final String IF_START_PURCHASE    = "com.talnemex.tv.intent_purchase";
    public static final String INTENT_PURCHASE_INTENT   = "productIntent";
    public static final String INTENT_PURCHASE_ID   = "productId";
    public static final String INTENT_PURCHASE_URL   = "purchaseUrl";

    private Intent mIntent;

    public PreferenceRestoreSubcribtions(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public PreferenceRestoreSubcribtions(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs, defStyle);
    }

    @Override
    public void setIntent(Intent aIntent){
        // The intent is kept only in this field and must be set before the first click, since
        // showDialog copies it.
        mIntent = aIntent;
    }

    @Override
    protected void showDialog(Bundle state){
        // Copying keeps the product-id extra out of the stored intent, so repeated clicks start
        // from the same base.
        final Intent intPurchase = new Intent(mIntent);
        intPurchase.putExtra(INTENT_PURCHASE_ID, "restore_subscriptions");

        final Intent startPurchase = new Intent(IF_START_PURCHASE);
        startPurchase.putExtra(INTENT_PURCHASE_INTENT, intPurchase);
        // Sent as a global broadcast through the application instance; nothing is shown to the
        // user here.
        ApplicationBase.getInstance().sendBroadcast(startPurchase);
    }
}
