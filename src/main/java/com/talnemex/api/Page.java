/*
 * Gives typed read access to a Bundle of parsed page fields. Lists and single Parcelable items are
 * fetched by key, and each read has a fallback for when the key holds nothing.
 */
package com.talnemex.api;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

public class Page extends BundleWrapper {

	public Page() {
		super(new Bundle());
	}
	
	public Page(Bundle bundle) {
		super(bundle);
	}


	@SuppressWarnings("unchecked")
	public <T extends Parcelable> ArrayList<T> getItems(String key) {
		ArrayList<T> res = getBundle().getParcelableArrayList(key);
		// A missing key yields a fresh empty list, so callers can iterate without a null check.
		if (res == null) {
			res = new ArrayList<T>(0);
        }
		return res;
	}
	
	public <T extends Parcelable> T getItem(String key, T def) {
		@SuppressWarnings("unchecked")
		T res = getBundle().getParcelable(key);
		// The caller's default stands in when the key is absent or stored null.
		if (res == null) {
			res = def;
        }
		return res;
	}
}
