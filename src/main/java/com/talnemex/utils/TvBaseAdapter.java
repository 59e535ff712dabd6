package com.talnemex.utils;

import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * getItemId always returns 0, so item ids can't tell rows apart.
 */
public abstract class TvBaseAdapter extends BaseAdapter {

	@Override
	public long getItemId(final int position) {
		return 0;
	}

	/**
	 * Use this method if you need to show Toast/Notifications and don't want to show them on waiting items. Don't return intent if performing click in adapter.
	 */
	public Intent createClickIntent(final int position) {
		return null;
	}

}
