/*
 * Holds a grid item's cell width and height for the MarketGridItem getters. Subclasses set them
 * directly, through setCellSize, or from the aspect integer resources through setDefaultCellSize.
 */
package com.talnemex.tv.market.ui.grid.items;

import android.content.res.Resources;

import com.talnemex.R;
import com.talnemex.app.Application;
import com.talnemex.tv.market.ui.grid.MarketGridItem;

public abstract class BaseMarketGridItem implements MarketGridItem {
	protected int mCellWidth;
	protected int mCellHeight;

	@Override
	public int getCellHeight() {
		return mCellHeight;
	}

	@Override
	public int getCellWidth() {
		return mCellWidth;
	}

	@Override
	public void setCellSize(int width, int height) {
		mCellWidth = width;
		mCellHeight = height;
	}

	/**
	 * Reads the application-wide resources; the overload below takes them from the caller.
	 */
	public void setDefaultCellSize() {
		setDefaultCellSize(Application.getAppResources());
	}

	public void setDefaultCellSize(Resources res) {
		setCellSize(res.getInteger(R.integer.market_item_aspect_width), res.getInteger(R.integer.market_item_aspect_height));
	}

}
