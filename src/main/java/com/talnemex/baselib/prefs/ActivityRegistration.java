/*
 * Shows the registration fields (email, gender, birthday) as preferences above skip and OK
 * buttons. Each preference change received while resumed refreshes the field summaries and enables
 * OK only when RegistrationUtils judges the registration valid. Both buttons send the same local
 * broadcast, and onPause calls the application's fillParams.
 */
package com.talnemex.baselib.prefs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;

public class ActivityRegistration extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, RegistrationActivityInterface {

	private EditTextPreference mEmail;
	private ListPreference mGender;
	private PreferencePickerBirthday mBirthday;
	private View mOk;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.tv_registration_preferences);
		setContentView(R.layout.activity_registration);
		findViewById(R.id.registration_button_skip).setOnClickListener(this);
		(mOk = findViewById(R.id.registration_button_ok)).setEnabled(RegistrationUtils.isRegistrationValid(this));
		mOk.setOnClickListener(this);
		mEmail = (EditTextPreference)findPreference(getString(R.string.preferences_email));
		mGender = (ListPreference)findPreference(getString(R.string.preferences_gender));
		mBirthday = (PreferencePickerBirthday)findPreference(getString(R.string.preferences_birthday));
		updatePrefsUi();
	}

	@Override
	public void onClick (View v) {
		// Skip and OK share this handler; both send ".main_launcher" locally, so a receiver cannot
		// tell them apart.
		ApplicationBase.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent(".main_launcher"));
	}

	@Override
	protected void onPause () {
		super.onPause();
		// Listening is limited to the period while the screen is resumed.
		getPreferenceScreen ().getSharedPreferences ().unregisterOnSharedPreferenceChangeListener (this);
		ApplicationBase.getInstance().fillParams();
	}

	@Override
	protected void onResume () {
		super.onResume();
		getPreferenceScreen ().getSharedPreferences ().registerOnSharedPreferenceChangeListener (this);
	}

	public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key) {
		updatePrefsUi();
		mOk.setEnabled(RegistrationUtils.isRegistrationValid(this));
	}

	/**
	 * A non-empty email that fails validation triggers a toast on every refresh, yet is still
	 * shown as the summary.
	 */
	private void updatePrefsUi() {
		final Resources res = getResources();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String email = RegistrationUtils.getEmailSummary(prefs, res);
		if (!TextUtils.isEmpty(email) && !RegistrationUtils.isEmailValid(email)) {
			Toast.makeText(this, R.string.invalid_email, Toast.LENGTH_SHORT).show();
		}
		mEmail.setSummary(email);
		mBirthday.setSummary(RegistrationUtils.getBirthdaySumaryString(prefs, res));
		mGender.setSummary(RegistrationUtils.getGenderSummary(prefs, res));
	}
}
