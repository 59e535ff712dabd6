/*
 * A preference that, on click, asks for the search history to be cleared by sending a local
 * broadcast, then shows a fixed confirmation dialog. The broadcast uses the
 * android.intent.action.SEARCH action with the boolean extra KEY_CLEAR_SEARCH_HISTORY set to true.
 * Like PreferenceAbout, it saves only whether the dialog was showing and reopens it after restore.
 */
package com.talnemex.baselib.prefs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;

public class PreferenceClearHistory extends DialogPreference {

	private static final String DIALOG_SHOWN = "DIALOG_SHOWN";

	/**
	 * Public so receivers of the broadcast can check the same extra key.
	 */
	public final static String KEY_CLEAR_SEARCH_HISTORY = "clearHist";

	private Dialog dialog;

	public PreferenceClearHistory(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public PreferenceClearHistory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * The confirmation dialog is built once; its Close button has no listener, so it only
	 * dismisses the dialog.
	 */
	private void initialize() {
		final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setIcon(android.R.drawable.ic_dialog_info);
		alert.setTitle(R.string.app_name);
		alert.setMessage(R.string.history_cleared);
		alert.setPositiveButton(R.string.close, null);

		dialog = alert.create();
	}

	@Override
	protected void showDialog(Bundle state) {
		final Intent intent = new Intent("android.intent.action.SEARCH");
		intent.putExtra(KEY_CLEAR_SEARCH_HISTORY, true);
		// The broadcast is sent before the dialog appears and nothing waits for a reply, so the
		// message is shown whether or not any receiver acts on it.
		sendLocalBroadcast(intent);
		dialog.show();
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if(state instanceof Bundle) {
			final boolean isDialogShown = ((Bundle)state).getBoolean(DIALOG_SHOWN, false);
			if(isDialogShown) {
				dialog.show();
			}
		}
		// As in PreferenceAbout, null keeps the base class from reading the custom Bundle.
		super.onRestoreInstanceState(null);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		super.onSaveInstanceState();
		final Bundle bundle = new Bundle(1);
		final boolean isDialogShown = dialog.isShowing();
		bundle.putBoolean(DIALOG_SHOWN, isDialogShown);
		// The flag reopens the dialog on restore, which shows only the message and does not send
		// the broadcast again.
		if(isDialogShown) {
			dialog.dismiss();
		}
		return bundle;
	}

	/**
	 * Protected so a subclass can change how the clear request is delivered.
	 */
	protected void sendLocalBroadcast (Intent intent) {
		ApplicationBase.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
	}

}
