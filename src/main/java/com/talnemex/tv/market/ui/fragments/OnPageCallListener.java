/*
 * Callback for going to a page named by a tag, with its arguments in a Bundle.
 */
package com.talnemex.tv.market.ui.fragments;

import android.os.Bundle;

public interface OnPageCallListener {
	void Navigate(String tag, Bundle args);
}
