/*
 * Banner grid item one cell high whose width follows the given aspect ratio; it ignores clicks.
 */
package com.talnemex.tv.market.ui.grid.items;

import android.view.View;

import com.talnemex.R;

public class ItemBanner extends BaseItemWithImage {

	public static final int ITEM_TYPE = 0;

	public ItemBanner(float aspectRatio, String imageUrl, String navUrl) {
		super(imageUrl, navUrl);
		mCellHeight = 1;
		// Width is the height of 1 times the ratio, rounded and floored at 1: a ratio of 2.6 gives
		// 3, and 0.3 rounds to 0 and becomes 1.
		int w = Math.round(mCellHeight * aspectRatio);
		if (w < 1) {
			mCellWidth = 1;
		} else {
			mCellWidth = w;
		}
	}

	@Override
	public int getItemType() {
		return ITEM_TYPE;
	}

	@Override
	public int getLayoutId() {
		return R.layout.market_item_banner;
	}

	@Override
	public void onClick(View v) {
		// Nothing to do
	}
}
