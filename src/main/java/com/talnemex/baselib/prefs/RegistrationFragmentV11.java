/*
 * Preference screen for registration data (email, gender, birthday) that keeps each entry's
 * summary in step with stored values. onCreate loads the preferences from XML and fills the
 * summaries. Between onResume and onPause the fragment listens for shared-preference changes,
 * refreshes the summaries on each one, and forwards the change to the host activity when that
 * activity implements the listener.
 */
package com.talnemex.baselib.prefs;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.talnemex.baselib.R;
import com.talnemex.utils.LogTv;

public class RegistrationFragmentV11 extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final static String TAG = "RegistrationFragment";

    private PreferencePickerBirthday mBirthday;
    private ListPreference mGender;
    private EditTextPreference mEmail;

    /**
     * The host activity as a change listener, or null when it does not implement the interface.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that is not a listener is only logged; mListener stays null and forwarding is
            // skipped.
            mListener = (SharedPreferences.OnSharedPreferenceChangeListener) activity;
        } catch (final ClassCastException e) {
            LogTv.i(TAG, activity.toString() + " should implement OnSharedPreferenceChangeListener");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.tv_registration_preferences);

        // The casts rely on the XML declaring these keys with matching preference types.
        mEmail = (EditTextPreference) findPreference(getString(R.string.preferences_email));

        mGender = (ListPreference) findPreference(getString(R.string.preferences_gender));
        mBirthday = (PreferencePickerBirthday) findPreference(getString(R.string.preferences_birthday));

        updatePrefsUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here, paired with registering in onResume, limits change handling to the
        // time the fragment is in the foreground.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Summaries are refreshed before forwarding, so the host is notified after the screen
        // already shows the new values.
        updatePrefsUi();
        if(mListener != null) {
        	mListener.onSharedPreferenceChanged(sharedPreferences, key);
        }
    }

    private void updatePrefsUi() {
        Resources res = getResources();
        Activity activity = getActivity();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        String email = RegistrationUtils.getEmailSummary(prefs, res);
        // A non-empty stored email that fails validation raises a toast on every refresh, yet is
        // still shown as the summary.
        if (!TextUtils.isEmpty(email) && !RegistrationUtils.isEmailValid(email)) {
            Toast.makeText(activity, R.string.invalid_email, Toast.LENGTH_SHORT).show();
        }
        mEmail.setSummary(email);
        mBirthday.setSummary(RegistrationUtils.getBirthdaySumaryString(prefs, res));
        mGender.setSummary(RegistrationUtils.getGenderSummary(prefs, res));
    }

}
