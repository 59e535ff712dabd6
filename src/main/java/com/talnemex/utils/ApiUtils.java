/*
 * Wrappers that call a newer platform method when the running version has it, and an older
 * equivalent or nothing otherwise, using ApiHelper flags or local SDK_INT checks.
 */
package com.talnemex.utils;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;

public class ApiUtils {
	private static final boolean HAS_WEB_VIEW_ON_PAUSE_RESUME = Build.VERSION.SDK_INT >= ApiHelper.VERSION_CODES.HONEYCOMB;
	private static final boolean HAS_EXP_LIST_VIEW_EXPAND_GROUP = Build.VERSION.SDK_INT >= ApiHelper.VERSION_CODES.ICE_CREAM_SANDWICH;
	private static final boolean HAS_COLOR_DRAWABLE_GET_COLOR = Build.VERSION.SDK_INT >= ApiHelper.VERSION_CODES.HONEYCOMB;

	public static String getString(Bundle extras, String key, String defValue) {
		if (extras != null) {
			if (ApiHelper.HAS_BUNDLE_GET_STRING) {
				return extras.getString(key, defValue);
			} else {
				String result = extras.getString(key);
				// Both paths return defValue when extras is null, the key is missing or the value
				// is null.
				return result != null ? result : defValue;
			}
		}
		return defValue;
	}

	public static int getColor(ColorDrawable backgroundDrawable, int defValue) {
		if (HAS_COLOR_DRAWABLE_GET_COLOR && backgroundDrawable != null) {
			return backgroundDrawable.getColor();
		}
		// Before Honeycomb, or for a null drawable, the caller's default is returned.
		return defValue;
	}

	public static final void webViewOnResume(WebView webView) {
		// On older versions pause and resume do nothing.
		if (HAS_WEB_VIEW_ON_PAUSE_RESUME) {
			webView.onResume();
		}
	}

	public static final void webViewOnPause(WebView webView) {
		if (HAS_WEB_VIEW_ON_PAUSE_RESUME) {
			webView.onPause();
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static void setBackground(View target, Drawable background) {
		if (ApiHelper.HAS_SET_BACKGROUND) {
			target.setBackground(background);
		} else {
			// setBackgroundDrawable is the deprecated older call; the annotations silence the lint
			// warnings for both branches.
			target.setBackgroundDrawable(background);
		}
	}

	public static final void expandGroup(ExpandableListView list, int groupPosition) {
		if (list != null) {
			if (HAS_EXP_LIST_VIEW_EXPAND_GROUP) {
				// Passing true animates the expansion; a null list is ignored.
				list.expandGroup(groupPosition, true);
			} else {
				list.expandGroup(groupPosition);
			}
		}
	}
}
