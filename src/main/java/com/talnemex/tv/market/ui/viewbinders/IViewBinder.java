/*
 * Contract for objects that build or fill views under a root view using an inflater.
 */
package com.talnemex.tv.market.ui.viewbinders;

import android.view.LayoutInflater;
import android.view.View;

public interface IViewBinder {

	void bindView(View rootView, LayoutInflater inflater);
}
