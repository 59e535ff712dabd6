/*
 * Binder that inflates a market grid into its parent and fills it with an adapter over the given
 * items and page-call listener. The grid is kept after binding so that onDestroyView can pass the
 * teardown on, which means bindView must have run first.
 */
package com.talnemex.tv.market.ui.viewbinders;

import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;

import com.talnemex.R;
import com.talnemex.tv.market.ui.fragments.OnPageCallListener;
import com.talnemex.tv.market.ui.grid.MarketGrid;
import com.talnemex.tv.market.ui.grid.MarketGridAdapter;

import java.util.List;

public class MarketGridBinder extends BaseBinder {

	private final List<Parcelable> mItems;
	private final OnPageCallListener mListener;
	private MarketGrid mMarket;

	public MarketGridBinder(int parentLayoutId, List<Parcelable> items, OnPageCallListener listener) {
		super(parentLayoutId, R.layout.market_marketgrid);
		mItems = items;
		mListener = listener;
	}

	@Override
	public void bindData(View v, LayoutInflater inflater) {
		mMarket = (MarketGrid) v.findViewById(R.id.market_marketgrid_grid);
		mMarket.setHasTopGutter(false);
		MarketGridAdapter adapter = new MarketGridAdapter(inflater.getContext());
		// With null items the adapter is still attached, only without data.
		if (mItems != null) {
			adapter.setData(mItems, mListener);
		}
		adapter.setShowCorpusStrip(true);
		mMarket.setAdapter(adapter);
	}
	
	public void onDestroyView() {
		mMarket.onDestroyView();
	}

}
