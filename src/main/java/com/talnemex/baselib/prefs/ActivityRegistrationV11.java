/*
 * Registration screen that hosts its fields in RegistrationFragmentV11 inside the layout's
 * container, with the same skip and OK buttons as ActivityRegistration. OK is enabled from
 * RegistrationUtils.isRegistrationValid at creation and again in onSharedPreferenceChanged, and
 * both buttons send the ".main_launcher" local broadcast.
 */
package com.talnemex.baselib.prefs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;

public class ActivityRegistrationV11 extends Activity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener, RegistrationActivityInterface {

	private View mOk;

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		// Any options item, including home, closes the screen.
		finish();
		return true;
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);
		// replace swaps whatever fragment is in the container for a fresh one, so a recreated
		// activity does not stack a second copy.
		getFragmentManager().beginTransaction().replace(R.id.registration_container,
				new RegistrationFragmentV11()).commit();
		findViewById(R.id.registration_button_skip).setOnClickListener(this);
		findViewById(R.id.registration_button_ok).setOnClickListener(this);
		(mOk = findViewById(R.id.registration_button_ok)).setEnabled(RegistrationUtils.isRegistrationValid(this));
		mOk.setOnClickListener(this);
	}

	@Override
	public void onClick (View v) {
		ApplicationBase.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent(".main_launcher"));
	}

	public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key) {
		mOk.setEnabled(RegistrationUtils.isRegistrationValid(this));
	}

	@Override
	protected void onPause () {
		super.onPause();
		// Application parameters are refreshed each time the screen pauses.
		ApplicationBase.getInstance().fillParams();
	}
}
