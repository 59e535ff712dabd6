/*
 * Implements launchMainActivity by sending a local broadcast synchronously, so delivery happens
 * before the call returns.
 */
package com.talnemex.app;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class EulaActivity extends EulaActivityBase {

	@Override
	protected void launchMainActivity() {
		LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent(".main_launcher"));
	}

}
