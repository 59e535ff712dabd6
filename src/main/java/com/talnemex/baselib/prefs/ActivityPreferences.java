/*
 * Builds the settings screen from an XML resource, then reshapes it at creation from boolean and
 * string resources: optional entries are removed, video quality and parental lock become switches
 * where SwitchPreference is available, the language list is filtered, and version, feedback and
 * log entries are added. While the activity is resumed it listens to SharedPreferences changes. A
 * quality change is mapped into an integer preference, a language change relaunches this screen
 * flagged for an app restart, and a parental lock change opens the lock dialog. The restart flag
 * is carried as an extra on the activity's Intent and is acted on in onPause.
 */
package com.talnemex.baselib.prefs;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.talnemex.baselib.R;
import com.talnemex.baselib.activity.AppRestartActivity;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.ApiHelper;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.Util;
import com.talnemex.utils.dialogs.DialogParentalLock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class ActivityPreferences extends PreferenceActivityBase implements SharedPreferences.OnSharedPreferenceChangeListener, RegistrationActivityInterface, DialogParentalLock.OnParentalLockChangedListener, Preference.OnPreferenceClickListener {

	/**
	 * Intent extra flag; when it is true on this activity's Intent at onPause, the whole app is
	 * restarted.
	 */
	private static final String RESTART_APP = "restart_app";
	/**
	 * Integer preference holding the stored quality, where 1 equals HIGH_QUALITY; the index used
	 * on screen is 1 minus this value.
	 */
	private static final String PREF_KEY_VIDEO_QUALITY = "videoQuality";

	/**
	 * Preference keys read from string resources in onCreate; they stay null until then.
	 */
	private String SWITCH_LANGUAGE;
	private String SWITCH_PARENTAL_LOCK;
	private String SWITCH_QUALITY;
	private String SWITCH_QUALITY_LIST;
	private ListPreference mLanguage;
	private EditTextPreference mEmail;
	private ListPreference mGender;
	private PreferencePickerBirthday mBirthday;
	private Preference mQuality;
	/**
	 * Holds a CheckBoxPreference or a SwitchPreference depending on platform support, or null when
	 * parental lock is disabled.
	 */
	private Preference mParental = null;
	private String[] videoQualityEntries;
	private static final int HIGH_QUALITY = 1;

	private String FEEDBACK_FIELD;

	/**
	 * Cleared while onParentalLockChanged sets the toggle itself, so the write made by setChecked
	 * does not re-enter onSharedPreferenceChanged and open the lock dialog again.
	 */
	private boolean mHandleChange = true;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Resources res = getResources();
		// The language is applied before any strings are read or preferences are inflated.
		ApplicationBase.getInstance().applyLanguage(res);

		addPreferencesFromResource(R.xml.tv_preferences);

		setContentView(R.layout.activity_preferences);

		// Stored quality, falling back to the resource default; 1 means high.
		int currentQuality = PreferenceUtil.getInt(PREF_KEY_VIDEO_QUALITY, res.getInteger(R.integer.default_quality));

		setTitle(R.string.settings);

		final String RESTORE_SUBSCRIBTIONS = res.getString(R.string.preferences_restore);

		this.SWITCH_QUALITY = res.getString(R.string.switch_quality);
		this.SWITCH_QUALITY_LIST = res.getString(R.string.switch_quality_list);
		this.SWITCH_LANGUAGE = res.getString(R.string.switch_language);

		this.SWITCH_PARENTAL_LOCK = res.getString(R.string.switch_parental_lock);

		videoQualityEntries = res.getStringArray(R.array.video_quality_entries);

		final PreferenceCategory prefApp = (PreferenceCategory) findPreference(res.getString(R.string.settings_general));
		final ListPreference listQuality = (ListPreference)prefApp.findPreference(SWITCH_QUALITY_LIST);
		CheckBoxPreference parental = (CheckBoxPreference)findPreference(SWITCH_PARENTAL_LOCK);
		// With the parental feature resource off, the entry is removed and parental is nulled so
		// the later branches skip it.
		if (parental != null && !res.getBoolean(R.bool.parental_enabled)) {
			prefApp.removePreference(parental);
			parental = null;
		}
		final PreferenceRestoreSubcribtions restore = (PreferenceRestoreSubcribtions)findPreference(RESTORE_SUBSCRIBTIONS);
		if (restore != null) {
			if(!res.getBoolean(R.bool.in_app_purchase)){
				prefApp.removePreference(restore);
			}
			else {
				restore.setIntent(getIntent());
			}
		}

		// Where SwitchPreference exists, the quality list is replaced by a switch, and the
		// parental checkbox is replaced by a switch in the same slot.
		if (ApiHelper.HAS_SWITCH_PREFERENCE) {
			if (listQuality != null) {
				prefApp.removePreference(listQuality);
			}
			final SwitchPreference switchPref = new SwitchPreference(this);
			switchPref.setKey(SWITCH_QUALITY);
			switchPref.setTitle(R.string.change_video_quality);
			// Checked means high; the switch's stored boolean is rewritten from the integer
			// preference so the two agree.
			if (currentQuality == HIGH_QUALITY) {
				PreferenceUtil.putBool(SWITCH_QUALITY, true);
				switchPref.setChecked(true);
			}
			else {
				PreferenceUtil.putBool(SWITCH_QUALITY, false);
				switchPref.setChecked(false);
			}
			prefApp.addPreference(switchPref);
			mQuality = switchPref;

			if (parental != null) {
				prefApp.removePreference(parental);
				// The order is copied so the new switch appears where the checkbox was.
				final int order = parental.getOrder();
				final SwitchPreference parentalSw = new SwitchPreference(this);
				parentalSw.setKey(SWITCH_PARENTAL_LOCK);
				parentalSw.setOrder(order);
				parentalSw.setTitle(R.string.parental_lock);
				prefApp.addPreference(parentalSw);
				mParental = parentalSw;
			}
		}
		else {
			// The list index is the inverse of the stored value: stored 1 (high) selects index 0.
			listQuality.setValueIndex(1 - currentQuality);
			mQuality = listQuality;

			if (parental != null) {
				parental.setChecked(DialogParentalLock.lockIsActive());
			}
			mParental = parental;
		}
		// Example: stored 1 shows videoQualityEntries[0], stored 0 shows videoQualityEntries[1].
		mQuality.setSummary(videoQualityEntries[1 - currentQuality]);

		String supported = res.getString(R.string.supported_languages);
		mLanguage = (ListPreference)findPreference(res.getString(R.string.switch_language));
		// An empty supported-languages resource hides the language chooser, and "all" keeps every
		// entry; any other value filters the list, with the device language appended so it stays
		// if it is an entry value.
		if(!TextUtils.isEmpty(supported)) {
			CharSequence[] entries = mLanguage.getEntries();
			CharSequence[] entryValues = mLanguage.getEntryValues();
			if(!supported.equals("all")) {
				supported += "," + Locale.getDefault().getLanguage();
				final List<CharSequence> entriesList = new ArrayList<CharSequence>(entries.length);
				final List<CharSequence> entryValuesList = new ArrayList<CharSequence>(entryValues.length);
				for (int i = 0; i < entryValues.length; i++) {
					// contains is a substring test, so "en" matches inside "en,de".
					if (supported.contains(entryValues[i])) {
						entryValuesList.add(entryValues[i]);
						entriesList.add(entries[i]);
					}
				}
				mLanguage.setEntries(entriesList.toArray(new CharSequence[entriesList.size()]));
				mLanguage.setEntryValues(entryValuesList.toArray(new CharSequence[entryValuesList.size()]));
			}
			String langCode = ApplicationBase.getInstance().getLanguage();
			mLanguage.setValue(langCode);
			// This lookup walks the arrays captured before filtering, so the current language's
			// name is found even if filtering removed it.
			for (int i = 0; i < entries.length; i++) {
				if (TextUtils.equals(entryValues[i], langCode)){
					mLanguage.setSummary(entries[i]);
					break;
				}
			}
		}
		else{
			prefApp.removePreference(mLanguage);
		}

		// With registration off the auth category is removed; otherwise its three fields are kept
		// for updatePrefsUi, which does nothing while mEmail is null.
		if (!res.getBoolean(R.bool.registration_enabled)) {
			final PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference(getResources().getString(R.string.settings_screen));
			final PreferenceCategory prefAuth = (PreferenceCategory)findPreference(res.getString(R.string.settings_auth));
			if (prefAuth != null) {
				preferenceScreen.removePreference(prefAuth);
			}
		}
		else {
			mEmail = (EditTextPreference)findPreference(res.getString(R.string.preferences_email));
			mGender = (ListPreference)findPreference(res.getString(R.string.preferences_gender));
			mBirthday = (PreferencePickerBirthday)findPreference(res.getString(R.string.preferences_birthday));
		}

		try {
			final PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The summary shows the version name and versionCode; any failure is logged and leaves
			// the summary unchanged.
			findPreference(res.getString(R.string.preferences_about)).setSummary(res.getString(R.string.version,
				Util.getVersionName(this), pi.versionCode));
		} catch (Exception e) {
			LogTv.e(this, e);
		}

		final Preference feedback = new Preference(this);
		feedback.setKey(FEEDBACK_FIELD);
		feedback.setTitle(res.getString(R.string.feedback));
		// Order 999 places feedback after entries with lower order values.
		feedback.setOrder(999);
		feedback.setOnPreferenceClickListener(this);
		prefApp.addPreference(feedback);

		// The send-log entry is added only while logging is enabled.
		if (LogTv.isLogEnabled()) {
			final Preference sendLog = createSendLogPreference();
			prefApp.addPreference(sendLog);
		}

		// Fills the registration summaries once at start; later refreshes come from
		// onSharedPreferenceChanged.
		updatePrefsUi();
	}

	@Override
	protected void onPause () {
		super.onPause();
		// Listening stops here and resumes in onResume, so changes are handled only while this
		// screen is in front.
		getPreferenceScreen (). getSharedPreferences (). unregisterOnSharedPreferenceChangeListener (this);
		ApplicationBase.getInstance().fillParams();
		// Restarts the app when the language or parental lock flow has set the flag on this
		// Intent.
		if(getIntent().getBooleanExtra(RESTART_APP, false))
			AppRestartActivity.doRestart(this);
	}

	@Override
	protected void onResume () {
		super.onResume();
		getPreferenceScreen (). getSharedPreferences (). registerOnSharedPreferenceChangeListener (this);
	}

	@Override
	protected void onStop () {
		super.onStop ();
	}

	public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key) {
		if (mHandleChange) {
			// Registration summaries are refreshed for every key, before any key-specific
			// handling.
			updatePrefsUi();
			if (key == this.SWITCH_QUALITY || key == this.SWITCH_QUALITY_LIST) {
				int quality;
				if (key == this.SWITCH_QUALITY) {
					final SwitchPreference switchPref = (SwitchPreference)mQuality;
					// Switch on maps to index 0, and the stored value is 1 minus the index, so on
					// stores 1 (HIGH_QUALITY) and off stores 0.
					quality = switchPref.isChecked() ? 0 : 1;
				}
				else {
					final ListPreference listPref = (ListPreference)mQuality;
					// The list's value string is parsed as that same index.
					quality = Integer.parseInt(listPref.getValue());
				}
				PreferenceUtil.setInt(PREF_KEY_VIDEO_QUALITY, 1 - quality);
				mQuality.setSummary(videoQualityEntries[quality]);
			}
			else if (key == SWITCH_LANGUAGE) {
				// The flag is removed from this Intent so the finishing instance does not restart
				// the app in its onPause; the copy carries it, so the new instance restarts the
				// app when it pauses.
				getIntent().removeExtra(RESTART_APP);
				Intent intent = new Intent(getIntent());
				finish();
				intent.putExtra(RESTART_APP, true);
				startActivity(intent);
			}
			else if(key == SWITCH_PARENTAL_LOCK) {
				final DialogParentalLock parentalDialog = new DialogParentalLock();
				parentalDialog.show(this);
				// The toggle is then reset to the lock's actual state and the restart flag is set.
				onParentalLockChanged();
			}

		}
	}

	/**
	 * call when parental lock changed by dialog {@link DialogParentalLock}.
	 * update state of parental lock checkbox
	 */
	public void onParentalLockChanged() {
		mHandleChange = false;
		if (mParental instanceof  CheckBoxPreference){
			((CheckBoxPreference) mParental).setChecked(DialogParentalLock.lockIsActive());
		}
		else{
			((SwitchPreference) mParental).setChecked(DialogParentalLock.lockIsActive());
		}
		mHandleChange = true;
		// Any parental lock change marks the app for restart when this screen pauses.
		getIntent().putExtra(RESTART_APP, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Every item returns true, but only the home button finishes the screen.
			case android.R.id.home:
				finish();
			break;
		}
		return true;
	}

	/**
	 * Runs only when the registration fields were found; a non-empty invalid email triggers a
	 * toast but is still shown as the summary.
	 */
	private void updatePrefsUi() {

		if (mEmail != null) {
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

	@Override
	public boolean onPreferenceClick (Preference preference) {
		boolean ret = false;
		if (preference.getKey() == FEEDBACK_FIELD) {
			// Opens the application's feedback view and reports the click as handled; any other
			// key returns false.
			ApplicationBase.getInstance().showFeedbackView();
			ret = true;
		}
		return ret;
	}

}
