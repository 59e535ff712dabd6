/*
 * Hides or restores system bars on a view, acting only on API levels 11 through 15.
 */
package com.talnemex.utils;

import android.os.Build;
import android.view.View;

public class StatusBarHelper {
	/**
	 * From Ice Cream Sandwich the navigation-hiding flag is used, otherwise STATUS_BAR_HIDDEN; on
	 * all other levels the value 0 makes both methods no-ops.
	 */
	private static final int CMD_HIDE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : View.STATUS_BAR_HIDDEN : 0;

	public static void hideHcStatusBar(final View v) {
		if (CMD_HIDE > 0) {
			v.setSystemUiVisibility(CMD_HIDE);
		}
	}

	public static void showHcStatusBar(final View v) {
		if (CMD_HIDE > 0) {
			v.setSystemUiVisibility(0);
		}
	}
}
