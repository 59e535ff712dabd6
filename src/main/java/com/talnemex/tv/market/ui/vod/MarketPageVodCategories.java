/*
 * Fragment that lists VOD categories in a ListView backed by VodsExpandableListAdapter. When the
 * adapter asks for a category's contents, requestVods sends the request, and the results come back
 * through onNewVodVideos into the adapter. The first visible category is saved on pause and
 * scrolled back to on create and on resume.
 */
package com.talnemex.tv.market.ui.vod;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talnemex.R;
import com.talnemex.tv.fragments.pages.OnItemBrowseListener;
import com.talnemex.tv.market.items.interfaces.ItemBase;
import com.talnemex.tv.market.items.interfaces.ItemBrowsable;
import com.talnemex.tv.market.items.interfaces.ItemUi;

import java.util.List;

public class MarketPageVodCategories extends MarketPageVodCategoriesBase
		implements OnItemBrowseListener {

	private ListView mListView;
	private VodsExpandableListAdapter mAdapter;

	public static MarketPageVodCategories newInstance(final Bundle args) {
		final MarketPageVodCategories fr = new MarketPageVodCategories();
		fr.setArguments(args);
		return fr;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(getLayoutId(), container, false);
		// The layout's root view must itself be the ListView, because the inflated view is cast
		// directly.
		final ListView lv = (ListView) view;
		mAdapter = new VodsExpandableListAdapter(inflater, getCategories(),
				this);
		mAdapter.setOnItemBrowseListener(this);
		// Browse events and content requests go to separate listeners: browsing is handled by this
		// fragment, and requests become VOD fetches.
		mAdapter.setOnItemRequestListener(new OnItemBrowseListener() {

			@Override
			public void browseItem(ItemBrowsable item) {
				requestVods(item);

			}
		});
		lv.setAdapter(mAdapter);
		final int index = getPrefCategoryIndex();
		if (index >= 0) {
			lv.setSelection(index);
		}
		mListView = lv;
		return view;
	}

	@Override
	public void onNewVodVideos(List<? extends ItemUi> videos,
			ItemBase parent) {
		// Videos that arrive for a parent category are handed to the adapter, which attaches them
		// to that category.
		mAdapter.setCategoryItems(parent, videos, false);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mListView != null) {
			// The first visible row is stored, not a selection, so the scroll position is what
			// gets restored.
			final int pos = mListView.getFirstVisiblePosition();
			savePrefCategoryIndex(pos);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mListView != null) {
			// The adapter is set again before the saved selection is restored.
			mListView.setAdapter(mAdapter);
			final int index = getPrefCategoryIndex();
			if (index >= 0) {
				mListView.setSelection(index);
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.market_page_items_list;
	}

}
