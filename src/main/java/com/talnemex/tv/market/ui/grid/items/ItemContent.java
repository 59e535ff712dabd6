/*
 * Content grid item that shows a logo, title, description, price and rating, and uses the default
 * cell size from resources. Clicks keep the base behavior, navigating with no extras.
 */
package com.talnemex.tv.market.ui.grid.items;

import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talnemex.R;

public class ItemContent extends BaseItemWithImage {

	private final String mDescription;
	private final String mTitle;
	private final String mPrice;
	private final float mRating;

	public static final int ITEM_TYPE = 2;

	public ItemContent(String logoUrl, String title, String description, String price, float rating, String navUrl) {
		super(logoUrl, navUrl);
		mTitle = title;
		mPrice = price;
		mDescription = description;
		mRating = rating;
		setDefaultCellSize();
	}

	@Override
	public void bind(ViewGroup container, boolean selected) {
		// The base bind wires the overlay click first; each field below is filled only if the
		// layout has the matching view, so a layout may leave any of them out.
		super.bind(container, selected);

		// TODO: Refactore to avoid ids coupling 
		TextView title = (TextView) container.findViewById(R.id.market_item_title);
		if (title != null) {
			title.setText(mTitle);
		}

		TextView description = (TextView) container.findViewById(R.id.market_item_content_description);
		if (description != null) {
			description.setText(mDescription);
		}

		TextView price = (TextView) container.findViewById(R.id.market_item_content_price);
		if (price != null) {
			price.setText(mPrice);
		}

		RatingBar rating = (RatingBar) container.findViewById(R.id.market_item_content_rating);
		if (rating != null) {
			rating.setRating(mRating);
		}
	}

	@Override
	public int getItemType() {
		return ITEM_TYPE;
	}

	@Override
	public int getLayoutId() {
		return R.layout.market_item_content;
	}

}
