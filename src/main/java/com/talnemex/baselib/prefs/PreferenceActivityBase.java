/*
 * Common base for settings activities. onCreate turns on the action bar's up affordance when an
 * action bar exists. Subclasses may add the entry from createSendLogPreference, whose click posts
 * a local broadcast asking the console command handler to send the log.
 */
package com.talnemex.baselib.prefs;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.recievers.ConsoleCommandHandlerBase;

/**
 * Base of the settings screens: home in the action bar goes back, and a "send log" entry can be
 * offered while logging is on.
 */
public abstract class PreferenceActivityBase extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ActionBar actionBar = getActionBar();
		// getActionBar returns null for themes without an action bar, so the call is guarded.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * @return an entry that sends the log through the send-log console command
	 */
	protected Preference createSendLogPreference() {
		final Preference sendLog = new Preference(this);
		sendLog.setTitle(R.string.send_log);
		// A high order value puts this entry after the entries with lower order values.
		sendLog.setOrder(1000);
		sendLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final Intent command = new Intent(".console_commands");
				command.putExtra(ConsoleCommandHandlerBase.KEY_COMMAND, ConsoleCommandHandlerBase.SEND_LOG);
				ApplicationBase.getInstance().getLocalBroadcastManager().sendBroadcast(command);
				return true;
			}
		});
		return sendLog;
	}
}
