/*
 * Routes the app's start through the EULA and new-features screens. Each call to moveToNextMode
 * reads the application's state again and picks the first step still pending. It puts that step's
 * fragment in the content area, or starts the main activity and closes this screen. The launch
 * intent is stored on the application before the first step is chosen.
 */
package com.talnemex.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.baselib.fragment.EulaFragment;
import com.talnemex.baselib.fragment.NewFeaturesFragment;

/**
 * Start screen: shows the EULA until it is accepted for this version, then the new features
 * not seen yet, then hands over to the main activity.
 */
public abstract class EulaActivityBase extends BaseSupportActivity {

	@Override
	protected void addUiFragments(FragmentManager frMan) {
		// The intent that started the app, such as a notification tap with a push, is handled
		// once the main activity is up.
		ApplicationBase.getInstance().setLaunchIntent(getIntent());
		moveToNextMode();
	}

	@Override
	protected void addNoUiFragments(FragmentManager frMan) {
	}

	/**
	 * The checks run in a fixed order with the EULA first, so new features are never shown before
	 * the EULA is accepted. With zero new features the flow goes straight to the main activity.
	 */
	public void moveToNextMode() {
		final ApplicationBase app = ApplicationBase.getInstance();
		if (!app.isEulaAccepted()) {
			showFragment(new EulaFragment());
		} else if (app.calculateTotalNumberOfNewFeatures() > 0) {
			showFragment(new NewFeaturesFragment());
		} else {
			launchMainActivity();
			// Finishing takes this start screen out of the back stack, so Back from the main
			// activity does not return here.
			finish();
		}
	}

	private void showFragment(Fragment fragment) {
		// replace, not add, so only one step fragment is in the content area at a time.
		mFrManager.beginTransaction().replace(android.R.id.content, fragment).commit();
	}

	protected abstract void launchMainActivity();
}
