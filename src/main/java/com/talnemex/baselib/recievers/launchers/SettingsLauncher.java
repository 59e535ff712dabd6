package com.talnemex.baselib.recievers.launchers;

import android.content.Context;
import android.content.Intent;

import com.talnemex.baselib.app.LastActivityFoundCallback;

/**
 * Forwards each received intent to the activity kept under the key "pref", opening the settings
 * screen with no checks.
 */
public class SettingsLauncher extends BaseRecieverLaunchActivity {

	public SettingsLauncher(LastActivityFoundCallback last) {
		super(last);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		launchActivity("pref", intent);
	}

}
