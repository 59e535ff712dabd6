/*
 * Holds query parameters as an ordered list in which each name appears at most once. Adding a name
 * that already exists overwrites that entry in place, so order follows first insertion; toList and
 * toArrayList return new list copies of it.
 */
package com.talnemex.utils.http;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class GetParams {

	private final ArrayList<ParcNVPair> mParams;

	public GetParams() {
		mParams = new ArrayList<ParcNVPair>();
	}

	public void add(String name, String value) {
		addItemInternal(name, value);
	}

	public void add(NameValuePair param) {
		if (param != null) {
			addItemInternal(param.getName(), param.getValue());
		}
	}

	public boolean replace(String name, String value) {
		boolean result;
		int old = findItem(name);
		if (old < 0) {
			result = false;
		} else {
			// Set new item
			ParcNVPair param = new ParcNVPair(name, value);
			mParams.set(old, param);
			result = true;
		}
		return result;
	}

	public boolean remove(String name) {
		boolean result;
		int index = findItem(name);
		if (index < 0) {
			result = false;
		} else {
			mParams.remove(index);
			result = true;
		}
		return result;
	}

	public NameValuePair getByName(String name) {
		int index = findItem(name);
		return index < 0 ? null : (NameValuePair) mParams.get(index);
	}

	/**
	 * Example: add a=1, add b=2, add a=3 gives [a=3, b=2].
	 */
	private void addItemInternal(String name, String value) {
		int old = findItem(name);
		ParcNVPair param = new ParcNVPair(name, value);
		if (old < 0) {
			mParams.add(param);
		} else {
			mParams.set(old, param);
		}
	}

	/**
	 * Linear search using TextUtils.equals, so a null name matches an entry whose name is null;
	 * returns -1 when the name is absent.
	 */
	private int findItem(String name) {
		int result = -1, size = mParams.size();
		for (int i = 0; i < size; i++) {
			if (TextUtils.equals(name, mParams.get(i).getName())) {
				result = i;
				break;
			}
		}
		return result;
	}

	public List<NameValuePair> toList() {
		return new ArrayList<NameValuePair>(mParams);
	}

	public ArrayList<NameValuePair> toArrayList() {
		return new ArrayList<NameValuePair>(mParams);
	}

}
