/*
 * Adds the fragment that TvApplication.getSupportFragment returns for a tag to a transaction,
 * without a view container. It returns true only for a non-null transaction, a non-empty tag and a
 * returned fragment.
 */
package com.talnemex.utils;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.talnemex.app.TvApplication;

public class Tv3Utils {
	public static boolean addFragment(FragmentTransaction tr, Context ctx, String frTag, Bundle args) {
		boolean result = false;
		if (tr != null && !TextUtils.isEmpty(frTag)) {
			Fragment fr = TvApplication.getSupportFragment(frTag, ctx, args);
			if (fr != null) {
				tr.add(fr, frTag);
				result = true;
			}
		}
		return result;
	}

}
