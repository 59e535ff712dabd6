/*
 * Keeps the Bundle it is given, by reference, and getBundle hands that same instance back.
 */
package com.talnemex.api;

import android.os.Bundle;

/**
 * Base for typed views over a data Bundle.
 */
public class BundleWrapper {

	private final Bundle mBundle;

	public BundleWrapper(Bundle bundle) {
		mBundle = bundle;
	}

	public Bundle getBundle() {
		return mBundle;
	}
}
