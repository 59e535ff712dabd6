/*
 * Login dialog that takes a name and password, stores them in preferences and calls sendUrl(mUrl,
 * true), then waits for a local broadcast with a boolean "status" and a "message". The result
 * receiver is registered in onCreateDialog and unregistered both in skipUserAuth and in onDestroy.
 * While a request is pending, both buttons are disabled and the dialog cannot be cancelled; the
 * receiver undoes this. Skipping or cancelling clears any stored credentials and reloads, or else
 * tells the activity the dialog closed. The URLs and reason come from the arguments and are
 * restored from saved state.
 */
package com.talnemex.utils.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.PreferenceUtil;

public class DialogUserAuth extends BaseDialogAuth implements DialogInterface.OnClickListener
{
	private EditText mLogin, mPassword;
	private TextView mStatus;
	private String mLoginPath;
	private final BroadcastReceiver mUserAuthResultReceiver = new UserAuthResultReceiver();

	@Override
	public void onCancel(DialogInterface dialog) {
		skipUserAuth();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the negative button is handled here; the positive button's listener is replaced
		// once the dialog is shown.
		if (which == Dialog.BUTTON_NEGATIVE) {
			skipUserAuth();
		}
	}

	/**
	 * Runs on both skip and cancel, so it unregisters the receiver first and no late result is
	 * handled after the user backs out.
	 */
	private void skipUserAuth() {
		ApplicationBase.getInstance().getLocalBroadcastManager().unregisterReceiver(mUserAuthResultReceiver);

		// Must be read before userPass is blanked below, or a logged-in user would never be logged
		// out.
		final boolean isAuthorized = !TextUtils.isEmpty(PreferenceUtil.getString("userPass"));
		PreferenceUtil.setInt("authorizedByDialog", 0);
		PreferenceUtil.putBool("userSkip", true);

		if (isAuthorized) {
			PreferenceUtil.setString("userPass", "");
			PreferenceUtil.setString("userName", "");
			ApplicationBase.getInstance().clearCookies(getActivity());
			sendUrl(mUrl, true);
			final String accountXml = getResources().getString(R.string.account_xml_url);
			// The second request is sent 1000 ms after the first, not together with it.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					sendUrl(accountXml, false);
				}

				;
			}, 1000);
		} else {
			// Without stored credentials nothing is reloaded; the activity is only told, if it
			// implements the listener.
			final Activity activity = getActivity();
			if (activity instanceof OnDialogCloseListener)
				((OnDialogCloseListener) activity).onDialogClose(this);
		}
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Saved state wins over the arguments after recreation.
		if (savedInstanceState != null) {
			mBaseUrl = savedInstanceState.getString("baseUrl");
			mUrl = savedInstanceState.getString("url");
			mReason = savedInstanceState.getString(Intent.EXTRA_TITLE);
			mLoginPath = savedInstanceState.getString("login_path");
		}
	}
	
	/* (non-Javadoc)
	 * @see com.talnemex.utils.dialogs.BaseDialogAuth#setArguments(android.os.Bundle)
	 */
	@Override
	public void setArguments (Bundle args) {
		super.setArguments(args);
		
		mUrl = args.getString("url");
		mBaseUrl = args.getString("baseUrl");
		mReason = args.getString(Intent.EXTRA_TITLE);
		mLoginPath = args.getString("login_path");
	}
	
	/**
	 * Whitespace-only input counts as empty, matching the trimmed values that are stored on login.
	 */
	private boolean isAllFieldsCorrect () {
		return !TextUtils.isEmpty(mLogin.getText().toString().trim())
					&& !TextUtils.isEmpty(mPassword.getText().toString().trim());
	}

	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View child = getActivity().getLayoutInflater().inflate(R.layout.signin_dialog, null);
		
		final UserInfoWatcher watcher = new UserInfoWatcher();
		
		mLogin = (EditText)child.findViewById(R.id.login);
		mLogin.addTextChangedListener(watcher);
		mPassword = (EditText)child.findViewById(R.id.pass);
		mPassword.addTextChangedListener(watcher);
		mStatus = (TextView)child.findViewById(R.id.status);

		String status = null;
		if (savedInstanceState != null) {
			status = savedInstanceState.getString("status");
		}

		// A reason from the caller takes precedence and keeps the default color; a saved status
		// from a failed attempt is shown in the error color.
		if (!TextUtils.isEmpty(mReason))
			mStatus.setText(mReason);
		else if (!TextUtils.isEmpty(status)) {
			mStatus.setTextColor(Color.parseColor("#ffff4444"));
			mStatus.setText(status);
		}

		if (mStatus.getVisibility() != View.VISIBLE && !TextUtils.isEmpty(mStatus.getText())) {
			mStatus.setVisibility(View.VISIBLE);
		}
		
		builder.setCancelable(true)
				.setTitle(getResources().getString(R.string.login))
				.setPositiveButton(R.string.login, this)
				.setNegativeButton(R.string.skip, this)
				.setOnCancelListener(this)
				.setView(child);

		final AlertDialog dialog = builder.create();
		// AlertDialog buttons exist only after the dialog is shown, hence the 100 ms delay.
		// Setting a listener directly on the Button also skips AlertDialog's auto-dismiss, so the
		// dialog stays open while the login request runs.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!TextUtils.isEmpty(mStatus.getText())) {
					mStatus.setVisibility(View.VISIBLE);
				}

				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isAllFieldsCorrect());
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick (View v) {
						PreferenceUtil.putBool("userSkip", false);
						// set user name and password
						PreferenceUtil.setString("userName", mLogin.getText().toString().trim());
						PreferenceUtil.setString("userPass", mPassword.getText().toString().trim());

						// disable buttons and set not cancelable
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
						dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
						dialog.setCancelable(false);
						sendUrl(mUrl, true);
					}
				});
			}
		}, 100);
		// Registered on every dialog creation; both unregister paths cover it.
		ApplicationBase.getInstance().getLocalBroadcastManager().registerReceiver(mUserAuthResultReceiver, new IntentFilter(".handle_user_auth_result"));

		return dialog;
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString("url", mUrl);
		outState.putString("baseUrl", mBaseUrl);
		outState.putString(Intent.EXTRA_TITLE, mReason);
		// Lets a failed login's message survive recreation; onCreateDialog reads it back as
		// status.
		outState.putString("status", mStatus.getText().toString());
		outState.putString("login_path", mLoginPath);
 	}
	
	@Override
	public void onDestroy () {
		ApplicationBase.getInstance().getLocalBroadcastManager().unregisterReceiver(mUserAuthResultReceiver);
		
		super.onDestroy();
	}
	
	private final class UserInfoWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged (CharSequence s, int start, int count, int after) { }

		@Override
		public void onTextChanged (CharSequence s, int start, int before, int count) { }

		@Override
		public void afterTextChanged (Editable s) {
			((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isAllFieldsCorrect());
		}
	}
	
	private final class UserAuthResultReceiver extends BroadcastReceiver {
		public UserAuthResultReceiver () {
			
		}

		@Override
		public void onReceive (Context context, Intent intent) {
			// Buttons and cancelability are restored whatever the result, so a failed attempt can
			// be retried.
			boolean status = intent.getBooleanExtra("status", false);
			String message = intent.getStringExtra("message");
			
			final AlertDialog dialog = (AlertDialog)getDialog(); 
			if (dialog != null) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isAllFieldsCorrect());
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
				dialog.setCancelable(true);
			}
			
			if (status) {
				if (dialog != null)
					dismiss();
				PreferenceUtil.setInt("authorizedByDialog", 1);
				getActivity().supportInvalidateOptionsMenu();

				// Example: if mLoginPath is "/login" and mBaseUrl contains it, reloading the base
				// URL would go back to the login page, so the account XML URL is requested
				// instead.
				if (!TextUtils.isEmpty(mLoginPath) && mBaseUrl.contains(mLoginPath)) {
					sendUrl(getResources().getString(R.string.account_xml_url), false);
				} else {
					sendUrl(mBaseUrl, false);
				}
			} else {
				// Clearing the reason makes a recreated dialog show the saved error status, since
				// onCreateDialog prefers mReason.
				mReason = "";
				mStatus.setText(message);
				mStatus.setTextColor(Color.parseColor("#ffff4444"));
				mStatus.setVisibility(View.VISIBLE);
			}
		}
	}
}
