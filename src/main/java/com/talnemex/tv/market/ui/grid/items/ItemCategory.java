/*
 * Category grid item that shows a logo and a title, and on click navigates with the category id as
 * the "itemId" extra. Its cell size comes from integer resources in the constructor.
 */
package com.talnemex.tv.market.ui.grid.items;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnemex.R;
import com.talnemex.app.Application;

public class ItemCategory extends BaseItemWithImage {

	protected final String mId;
	protected final String mText;
	public static final int ITEM_TYPE = 1;


	public ItemCategory(String id, String logoUrl, String text, String navUrl) {
		super(logoUrl, navUrl);
		mId = id;
		mText = text;
		initSize();
	}

	@Override
	public void onClick(View v) {
		if (mListener != null) {
			Bundle extras = new Bundle();
			extras.putString("itemId", mId);
			mListener.Navigate(mNavUrl, extras);
		}
	}

	@Override
	public void bind(ViewGroup container, boolean selected) {
		// The base bind runs first so overlay clicks are already routed to onClick; the title view
		// is then used without a lookup check.
		super.bind(container, selected);
		TextView titleView = (TextView) container.findViewById(R.id.market_item_title);
		titleView.setText(mText);
	}

	@Override
	public int getItemType() {
		return ITEM_TYPE;
	}

	@Override
	public int getLayoutId() {
		return R.layout.market_item_category;
	}

	private void initSize() {
		final Resources res = Application.getAppResources();
		int cellAspectW = res.getInteger(R.integer.market_item_aspect_width);
		int specifiedW = res.getInteger(R.integer.featured_items_width);
		int numCells = res.getInteger(R.integer.subscriptions_cells_per_row);
		int cellH = res.getInteger(R.integer.market_category_aspect_height);
		// Multiplying before dividing keeps precision, but integer division still truncates:
		// aspect width 4, featured width 3 and 5 cells per row give 12 / 5 = 2.
		int cellW = cellAspectW * specifiedW / numCells;
		setCellSize(cellW, cellH);
	}

}
