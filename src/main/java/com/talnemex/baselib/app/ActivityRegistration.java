/*
 * Shows a registration screen, built from preference XML, for email, gender and birthday, with OK
 * and Skip buttons that both send the ".main_launcher" local broadcast. On creation the current
 * values are copied into a Bundle taken from the activity intent's "bundle" extra, and Skip writes
 * that copy back before broadcasting. While the activity is resumed, every shared-preference
 * change refreshes the three summaries. It also enables OK only when RegistrationUtils judges the
 * registration valid. Each lifecycle callback is also passed on to the application object through
 * its dispatch methods.
 */
package com.talnemex.baselib.app;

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
import com.talnemex.baselib.prefs.PreferencePickerBirthday;
import com.talnemex.baselib.prefs.RegistrationActivityInterface;
import com.talnemex.baselib.prefs.RegistrationUtils;
import com.talnemex.utils.PreferenceUtil;

public class ActivityRegistration extends PreferenceActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, RegistrationActivityInterface
{
	private final ApplicationBase mApplication = ApplicationBase.getInstance();

	private EditTextPreference mEmail;
	private PreferencePickerBirthday mBirthday;
	private ListPreference mGender;
	private View mOk;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		addPreferencesFromResource( R.xml.tv_registration_preferences );

		setContentView( R.layout.activity_registration );

		findViewById( R.id.registration_button_skip ).setOnClickListener( this );
		mOk = findViewById( R.id.registration_button_ok );
		// OK starts enabled only if the stored values already pass validation;
		// onSharedPreferenceChanged keeps this in step afterwards.
		mOk.setEnabled( RegistrationUtils.isRegistrationValid( this ) );
		mOk.setOnClickListener( this );

		mEmail = (EditTextPreference) findPreference(getString(R.string.preferences_email));
		mGender = (ListPreference) findPreference(getString(R.string.preferences_gender));
		mBirthday = (PreferencePickerBirthday) findPreference(getString(R.string.preferences_birthday));

		// Must come after the three findPreference calls, since updatePrefsUi dereferences all
		// three fields.
		updatePrefsUi();

		mApplication.dispatchActivityCreatedCompat(this, savedInstanceState);

		// lets remember initial values to restore them if user press "Skip" button
		saveInitilaPreferences();
	}

	@Override
	public void onClick( View v )
	{
		// Skip first writes the saved values back, while OK keeps whatever was edited; either way
		// the same broadcast follows.
		if (v.getId() == R.id.registration_button_skip)
		{
			restoreInitialValues();
		}
		ApplicationBase.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent(".main_launcher"));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The listener is registered only between onResume and onPause, so changes made while
		// paused reach neither updatePrefsUi nor the OK state.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		// Runs on every pause, after editing on this screen has stopped.
		ApplicationBase.getInstance().fillParams();
		mApplication.dispatchActivityPausedCompat(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		mApplication.dispatchActivityResumedCompat(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		updatePrefsUi();
		mOk.setEnabled( RegistrationUtils.isRegistrationValid( this ) );
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		mApplication.dispatchActivityBackPressedCompat(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mApplication.dispatchActivityDestroyedCompat(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mApplication.dispatchActivityStartedCompat(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
		mApplication.dispatchActivitySaveInstanceStateCompat(this, outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mApplication.dispatchActivityStoppedCompat(this);
	}

	/**
	 * Stores email and gender from the application object under "email" and "gender", plus the
	 * birthday in epoch milliseconds under "date" when a date is set. A bundle that already holds
	 * "email" is left as it is, so a later call does not replace the first saved copy.
	 */
	private void saveInitilaPreferences()
	{
		final Bundle data = getBundle();
		if ( data != null && !data.containsKey( "email" ) )
		{
			final ApplicationBase app = ApplicationBase.getInstance();
			data.putString("email", app.getEmail().toString());
			data.putString( "gender", app.getGender().toString());
			if ((mBirthday != null) && (mBirthday.getDate() != null))
			{
				data.putLong("date", mBirthday.getDate().getTimeInMillis());
			}
		}
	}

	/**
	 * Writes the saved values back through the preference objects, which persist them and, while
	 * resumed, trigger onSharedPreferenceChanged. A missing "date" entry reads as 0, and that 0 is
	 * then stored for the birthday key.
	 */
	private void restoreInitialValues()
	{
		final Bundle data = getBundle();
		if (data != null) {
			if (mEmail != null) {
				mEmail.setText(data.getString( "email" ) );
			}
			if (mGender != null) {
				mGender.setValue(data.getString( "gender" ) );
			}
			if (mBirthday != null) {
				final long bd = data.getLong( "date" );
				PreferenceUtil.setLong( mBirthday.getKey(), bd );
			}
		}
	}

	/**
	 * Never returns null: when the intent has no "bundle" extra, a new empty bundle is attached to
	 * the intent and returned.
	 */
	private Bundle getBundle()
	{
		Bundle data = getIntent().getBundleExtra( "bundle" );
		if ( data == null )
		{
			data = new Bundle();
			getIntent().putExtra( "bundle", data );
		}
		return data;
	}

	private void updatePrefsUi()
	{
		final Resources res = getResources();
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		String email = RegistrationUtils.getEmailSummary( sharedPreferences, res );
		// The toast shows on every call while a non-empty email fails validation, including calls
		// caused by changes to other keys; the invalid text is still set as the summary.
		if (! TextUtils.isEmpty( email ) && ! RegistrationUtils.isEmailValid( email ) )
			Toast.makeText( this, R.string.invalid_email, Toast.LENGTH_SHORT ).show();
		mEmail.setSummary( email );
		mBirthday.setSummary( RegistrationUtils.getBirthdaySumaryString( sharedPreferences, res ) );
		mGender.setSummary( RegistrationUtils.getGenderSummary(sharedPreferences, res));
	}
}
