/*
 * Base broadcast receiver that lets subclasses send intents through the application's local
 * broadcast manager.
 */
package com.talnemex.baselib.recievers;

import android.content.BroadcastReceiver;
import android.content.Intent;

import com.talnemex.baselib.app.ApplicationBase;

abstract public class BaseReciever extends BroadcastReceiver {
    protected void sendLocalBroadcast(Intent intent) {
        ApplicationBase.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
    }
}
