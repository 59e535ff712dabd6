/*
 * Base class for VOD category pages. onCreate takes the category list and parent item from the
 * fragment arguments, and onAttach caches the activity's VOD event listener and the fullscreen VOD
 * size. The preferred category is remembered per parent by item id, not by position. requestVods
 * unwraps a MarketCategory into its content request before passing it to the listener.
 */
package com.talnemex.tv.market.ui.vod;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.ImageView;

import com.talnemex.R;
import com.talnemex.tv.market.items.ItemsUtils;
import com.talnemex.tv.market.items.MarketCategory;
import com.talnemex.tv.market.items.interfaces.ItemBase;
import com.talnemex.tv.market.items.interfaces.ItemBrowsable;
import com.talnemex.tv.market.items.interfaces.ItemUi;

import java.util.ArrayList;
import java.util.List;

public abstract class MarketPageVodCategoriesBase extends
		MarketPageVodsBase implements OnImageRequestListener {
	public static final String KEY_CHANNELS = "items";
	public static final String KEY_PARENT = "category";
	private MarketPageVodCategoriesGalleries.OnMarketVodEventsListener mVodEventsListener;
	/**
	 * Holds the categories from the arguments; the base class only adds to this list and never
	 * replaces it.
	 */
	private final List<ItemUi> mCategories = new ArrayList<ItemUi>(16);
	private ItemBase mParent;

	protected int mVodWidth;
	protected int mVodHeight;

	public List<ItemUi> getCategories() {
		return mCategories;
	}

	/**
	 * Returns -1 when no id is stored or the stored id is no longer in the list. Callers check for
	 * this before scrolling.
	 */
	protected int getPrefCategoryIndex() {
		final String prefId = getPreferedVideoId(ItemsUtils.getId(mParent));
		return ItemsUtils.searchItemById(mCategories, prefId, -1);
	}

	protected void savePrefCategoryIndex(final int index) {
		// An index outside the list is ignored; with an empty list nothing is ever saved.
		if (index >= 0 && index < mCategories.size()) {
			savePreferedVideoId(ItemsUtils.getId(mParent),
					ItemsUtils.getId(mCategories.get(index)));
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// When this is null, requestVods does nothing.
		mVodEventsListener = castActivity(MarketPageVodCategoriesGalleries.OnMarketVodEventsListener.class);
		final Resources res = activity.getResources();
		mVodHeight = res.getDimensionPixelSize(R.dimen.fullscreen_vod_height);
		mVodWidth = res.getDimensionPixelSize(R.dimen.fullscreen_vod_width);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		if (args != null) {
			final List<ItemUi> items = args.getParcelableArrayList(KEY_CHANNELS);
			// The parent is read only when a category list was passed, so without the list mParent
			// stays null.
			if (items != null) {
				mCategories.addAll(items);
				mParent = args.getParcelable(KEY_PARENT);
			}
		}
	}

	@Override
	public void onImageRequest(ImageView view, ItemUi item) {
		if (view != null && item != null) {
			// Logos are chosen for the fixed fullscreen VOD width read in onAttach, not for the
			// view's own size.
			requestImage(view, item.getLogoUrl(mVodWidth), true);
		}
	}

	protected void requestVods(ItemBrowsable item) {
		if (mVodEventsListener != null && item != null) {
			// A MarketCategory is replaced by its content request, and any other browsable item is
			// sent unchanged.
			item = item instanceof MarketCategory ? ((MarketCategory) item)
					.getContentRequest() : item;
			mVodEventsListener.onVodRequest(item);
		}
	}
}
