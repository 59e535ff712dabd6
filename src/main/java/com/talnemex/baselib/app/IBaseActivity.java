/*
 * Lets callers check whether an activity is stopped and get its support fragment manager.
 */
package com.talnemex.baselib.app;

import android.support.v4.app.FragmentManager;

public interface IBaseActivity {
	public boolean isActivityStopped();

	public FragmentManager getSupportFragmentManager();
}
