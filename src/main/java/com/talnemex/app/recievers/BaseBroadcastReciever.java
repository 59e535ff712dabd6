/*
 * Holds the intent keys shared by the app's receivers and builds a ".page_message" intent whose
 * "bundle" extra carries the message and names that same action under "intentFilter".
 */
package com.talnemex.app.recievers;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;

public abstract class BaseBroadcastReciever extends BroadcastReceiver {
	protected static final String INTENT_KEY_BUNDLE = "bundle";
	protected static final String BUNDLE_KEY_INTENT_FILTER = "intentFilter";

	protected static final String INTENT_KEY_URL = "url";

	private static final String INTENT_ACTION_MESSAGE = ".page_message";

	/**
	 * Only builds the intent; the caller has to send it.
	 */
	protected Intent createSendMessageIntent(String message) {
		Bundle bb = new Bundle();
		bb.putString("message", message);
		bb.putString(BUNDLE_KEY_INTENT_FILTER, INTENT_ACTION_MESSAGE);
		Intent intent = new Intent(INTENT_ACTION_MESSAGE);
		intent.putExtra(INTENT_KEY_BUNDLE, bb);
		return intent;
	}
}
