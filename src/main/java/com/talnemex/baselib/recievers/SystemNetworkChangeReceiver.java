/*
 * Turns each broadcast it receives into an in-process signal that carries no payload.
 */
package com.talnemex.baselib.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talnemex.baselib.app.ApplicationBase;

/**
 * Resends a received broadcast as ".handle_connection_changed" to {@link com.talnemex.baselib.app.ApplicationBase#getLocalBroadcastManager()}
 */
public class SystemNetworkChangeReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
       // Only the action is set; the received intent's extras and data are not copied, so
       // listeners must query the network state themselves.
       Intent post = new Intent();
       post.setAction(".handle_connection_changed");
       ApplicationBase.getInstance().getLocalBroadcastManager().sendBroadcast(post);
	}
}
