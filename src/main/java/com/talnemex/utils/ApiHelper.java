/*
 * Feature flags for the running Android version, each computed once when the class loads, either
 * by reflecting on a platform class for a method or field or by comparing SDK_INT with an API
 * level. Callers read these constants instead of checking versions themselves.
 */
package com.talnemex.utils;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.baselib.app.ApplicationBase;

public class ApiHelper {
	/**
	 * hasMethod uses getDeclaredMethod, which finds only methods declared on that exact class, not
	 * inherited ones.
	 */
	public static final boolean HAS_SET_SYSTEM_UI_VISIBILITY = hasMethod(View.class, "getSystemUiVisibility");
	public static final boolean HAS_GET_ACTION_MASKED = hasMethod(View.class, "getActionMasked");
	public static final boolean HAS_SET_BACKGROUND = hasMethod(View.class, "setBackground", Drawable.class);
	public static final boolean HAS_LAYOUT_TRANSITIONS = hasMethod(ViewGroup.class, "getLayoutTransition");
	/**
	 * The class is looked up by name, so a missing class yields false instead of failing class
	 * loading.
	 */
	public static final boolean HAS_DISABLE_TRANSITION_TYPE = hasMethod("android.animation.LayoutTransition", "disableTransitionType", int.class);
	public static final boolean HAS_SET_FITS_SYSTEM_WINDOW = hasMethod(View.class, "setFitsSystemWindows", boolean.class);
	public static final boolean HAS_VIEW_SYSTEM_UI_FLAG_LAYOUT_STABLE = hasField(View.class, "SYSTEM_UI_FLAG_LAYOUT_STABLE");
	public static final boolean HAS_VIEW_SYSTEM_UI_FLAG_HIDE_NAVIGATION = hasField(View.class, "SYSTEM_UI_FLAG_HIDE_NAVIGATION");
	public static final boolean HAS_GET_SIZE = hasMethod(Display.class, "getSize", Point.class);
	public static final boolean HAS_GET_REAL_SIZE = hasMethod(Display.class, "getRealSize", Point.class);
	public static final boolean HAS_INVALIDATE_OPTIONS_MENU = hasMethod(Activity.class, "invalidateOptionsMenu");
	public static final boolean HAS_GET_CALLBACK = hasMethod(Drawable.class, "getCallback");
	public static final boolean HAS_BUNDLE_GET_STRING = hasMethod(Bundle.class, "getString", String.class, String.class);
	/**
	 * From here the flags compare SDK_INT directly; the literals 8 and 9 are API levels.
	 */
	public static final boolean HAS_GET_DEFAULT_USER_AGENT = Build.VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR1;
	public static final boolean HAS_ACTIVITY_LIFECYCLE_CALLBACKS = Build.VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH;
	public static final boolean HAS_GET_ACTION_BAR_FOR_ACTIVITY = Build.VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB;
	public static final boolean HAS_SCREEN_ORIENTATION_SENSOR_LANDSCAPE = Build.VERSION.SDK_INT >= 9;
	public static final boolean HAS_SEARCH_VIEW = Build.VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB;
	public static final boolean HAS_PREFERENCE_FRAGMENT = Build.VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB;
	public static final boolean HAS_NATIVE_FRAGMENT_MANAGER = Build.VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB;
	public static final boolean HAS_SEARCHABLE_INFO = Build.VERSION.SDK_INT >= 8;
	public static final boolean HAS_SWITCH_PREFERENCE = Build.VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH;
	public static final boolean HAS_CAST_MANAGER = Build.VERSION.SDK_INT >= VERSION_CODES.GINGERBREAD_MR1;
	public static final boolean HAS_HARDWARE_ACCELERATION = Build.VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB;
	/**
	 * Honeycomb (API 11 to 13) tablets always show the combined system and navigation bar.
	 */
	public static final boolean HAS_HONEYCOMB_NAVIGATION_BAR = Build.VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB
			&& Build.VERSION.SDK_INT <= VERSION_CODES.HONEYCOMB_MR2;
	/**
	 * Evaluated at class load with whatever ApplicationBase.getInstance() returns then, so its
	 * value depends on the application instance existing when ApiHelper is first used.
	 */
	public static final boolean HAS_HARDWARE_NAVIGATION_BAR = Util.hasHardwareNavigationBar(ApplicationBase.getInstance());

	public static final boolean HLS_SUPPORTED = false;

	/**
	 * True when the device runs API level level or newer.
	 */
	public static boolean api(int level) {
		return Build.VERSION.SDK_INT >= level;
	}

	public static boolean hasField(Class<?> cls, String fieldName) {
		try {
			// getDeclaredField likewise ignores inherited fields.
			cls.getDeclaredField(fieldName);
			return true;
		} catch (NoSuchFieldException e) {
			return false;
		}
	}

	public static boolean hasMethod(String className, String methodName, Class<?>... parameterTypes) {
		try {
			Class<?> cls = Class.forName(className);
			cls.getDeclaredMethod(methodName, parameterTypes);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	public static boolean hasMethod(Class<?> cls, String methodName, Class<?>... parameterTypes) {
		try {
			cls.getDeclaredMethod(methodName, parameterTypes);
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	/**
	 * Platform API level numbers as compile-time constants, inlined where used, so the comparisons
	 * do not reference Build.VERSION_CODES fields.
	 */
	public interface VERSION_CODES {
		int GINGERBREAD_MR1 = 10;
		int HONEYCOMB = 11;
		int HONEYCOMB_MR1 = 12;
		int HONEYCOMB_MR2 = 13;
		int ICE_CREAM_SANDWICH = 14;
		int ICE_CREAM_SANDWICH_MR1 = 15;
		int JELLY_BEAN = 16;
		int JELLY_BEAN_MR1 = 17;
	}

}
