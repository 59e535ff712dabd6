/*
 * Implements ApplicationBase's own callback interface, which adds a back-press event to the usual
 * lifecycle events. Every method here does nothing, so a subclass overrides only the event it
 * handles, as the start tracker does with onActivityStarted.
 */
package com.talnemex.baselib.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * Empty implementation of the lifecycle callbacks; subclasses override only the events they need.
 */
public abstract class AbstractActivityLifecycleCallbacks implements ApplicationBase.ActivityLifecycleCallbacks {

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	/**
	 * Called for back presses reported through ApplicationBase; the method name must match the
	 * interface's spelling exactly.
	 */
	@Override
	public void onActivtyBackPressed(Activity activity) {
	}
}
