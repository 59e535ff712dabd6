package com.talnemex.baselib.recievers.launchers;

import android.content.Context;
import android.content.Intent;

import com.talnemex.baselib.app.LastActivityFoundCallback;

/**
 * Forwards each received intent to the activity kept under the key "reg", so the registration
 * screen opens unconditionally.
 */
public class RegistrationLauncher extends BaseRecieverLaunchActivity {
	public RegistrationLauncher(LastActivityFoundCallback last) {
		super(last);
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		launchActivity("reg", intent);
	}
}
